/*
 * Holds one bookmark event as public mutable fields, set once by the constructor and open to
 * change by any caller afterwards.
 */
package com.bravano.vvportal.statistic.model;

/**
 * A bookmark removed (actionState 1) or added (2) on a book page.
 */
public class BookmarkStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public String bookVersion;
    public int actionPage;
    public int actionState;

    /**
     * Copies each argument into the field of the same name without checks, so a null operationId
     * or bookVersion stays null.
     */
    public BookmarkStat(String operationId, int userId, long actionTime,
                        int targetCategory, int bookId, String bookVersion, int actionPage, int actionState) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCategory = targetCategory;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
        this.actionPage = actionPage;
        this.actionState = actionState;
    }
}
