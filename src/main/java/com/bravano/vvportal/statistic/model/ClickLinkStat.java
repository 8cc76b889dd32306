package com.bravano.vvportal.statistic.model;

/**
 * A link clicked on a book page.
 */
public class ClickLinkStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public String bookVersion;
    public int actionPage;
    /**
     * There is no constructor; every field stays 0 or null until it is set.
     */
    public String linkUrl;
}
