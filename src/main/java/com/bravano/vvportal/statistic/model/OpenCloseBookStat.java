/*
 * Has only the default constructor, so every field starts at 0 or null until a caller assigns it.
 */
package com.bravano.vvportal.statistic.model;

/**
 * A book opened or closed.
 */
public class OpenCloseBookStat {
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCategory;
    public int bookId;
    public int actionPage;
    public String bookVersion;
    public int pageIndex;
    public int openOrClose;
}
