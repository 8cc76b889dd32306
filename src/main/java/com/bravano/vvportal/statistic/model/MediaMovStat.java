/*
 * Holds one video-start event as public mutable fields that the constructor sets and any caller
 * can later change.
 */
package com.bravano.vvportal.statistic.model;

/**
 * A video started on a book page; playTime is when it started (ms).
 */
public class MediaMovStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public String bookVersion;
    public int actionPage;
    public int mediaId;
    public long playTime;

    /**
     * Stores every argument unchanged in its matching field; nothing checks mediaId or playTime,
     * and null strings stay null.
     */
    public MediaMovStat(String operationId, int userId, long actionTime,
                        int targetCategory, int bookId, String bookVersion, int actionPage, int mediaId, long playTime) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCategory = targetCategory;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
        this.actionPage = actionPage;
        this.mediaId = mediaId;
        this.playTime = playTime;
    }
}
