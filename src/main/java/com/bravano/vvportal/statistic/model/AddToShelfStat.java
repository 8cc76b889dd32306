/*
 * Holds one shelf-add record. StatisticsLogger fills it through the constructor, with a random
 * UUID as operationId, -1 as userId while no user is loaded, and the current time in ms as
 * actionTime.
 */
package com.bravano.vvportal.statistic.model;

/**
 * A book (targetType 1) or series (2) put on the shelf.
 */
public class AddToShelfStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int targetId;
    public int targetType;

    public AddToShelfStat(String operationId, int userId, long actionTime,
                          int targetCategory, int targetId, int targetType) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCategory = targetCategory;
        this.targetId = targetId;
        this.targetType = targetType;
    }
}
