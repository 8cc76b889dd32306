/*
 * Holds one download's byte count and its time window as public fields set by the constructor.
 */
package com.bravano.vvportal.statistic.model;

/**
 * Bytes a download took between startTime and endTime (ms).
 */
public class UsedBandStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public long startTime;
    public long endTime;
    public long size;

    /**
     * Stores the arguments as given, with no check that endTime follows startTime or that size is
     * positive.
     */
    public UsedBandStat(String operationId, int userId, long actionTime,
                        int targetCategory, int bookId, long startTime, long endTime, long size) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCategory = targetCategory;
        this.bookId = bookId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.size = size;
    }
}
