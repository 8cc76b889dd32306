/*
 * Holds one page view as public fields, carrying both pageIndex and pageNo, which the constructor
 * takes in that order.
 */
package com.bravano.vvportal.statistic.model;

/**
 * A book page shown in the viewer.
 */
public class ViewPageStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public String bookVersion;
    public int pageIndex;
    public int pageNo;

    /**
     * Stores every argument in its matching field with no checks, so swapping the two int page
     * arguments goes unnoticed.
     */
    public ViewPageStat(String operationId, int userId, long actionTime,
                        int targetCategory, int bookId, String bookVersion, int pageIndex, int pageNo) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCategory = targetCategory;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
        this.pageIndex = pageIndex;
        this.pageNo = pageNo;
    }
}
