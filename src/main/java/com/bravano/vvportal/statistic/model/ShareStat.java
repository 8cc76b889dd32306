/*
 * With only the default constructor, each field stays 0 or null until a caller sets it.
 */
package com.bravano.vvportal.statistic.model;

/**
 * A book page shared.
 */
public class ShareStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public String bookVersion;
    public int actionPage;
    public int shareId;
}
