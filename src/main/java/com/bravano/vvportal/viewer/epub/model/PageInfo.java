package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * Where a section's pages fall among the laid-out pages: the section, its first and last page
 * number and its page count.
 */
public class PageInfo implements Serializable {
    public int section;
    public int startPage;
    public int endPage;
    /**
     * Stored as given; the constructor does not derive it from startPage and endPage.
     */
    public int pageCount;

    public PageInfo(int section, int startPage, int endPage, int pageCount) {
        this.section = section;
        this.startPage = startPage;
        this.endPage = endPage;
        this.pageCount = pageCount;
    }
}
