/*
 * Holds one audio-start event as public mutable fields, with the same fields and constructor order
 * as MediaMovStat, so the two differ only by type.
 */
package com.bravano.vvportal.statistic.model;

/**
 * An audio started on a book page; playTime is when it started (ms).
 */
public class MediaMp3Stat {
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
     * Stores each argument as given in the field of the same name, with no range or null checks.
     */
    public MediaMp3Stat(String operationId, int userId, long actionTime,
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
