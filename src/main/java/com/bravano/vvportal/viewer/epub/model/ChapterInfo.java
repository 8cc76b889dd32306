package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * A position in an EPUB book: the section, the page in it (from 1) and the section's last page,
 * which is also its page count.
 */
public class ChapterInfo implements Serializable {
    public int section;
    /**
     * Counted from 1; it equals endPage on the section's last page.
     */
    public int startPage;
    public int endPage;

    public ChapterInfo() {
    }

    public ChapterInfo(int section, int startPage, int endPage) {
        set(section, startPage, endPage);
    }

    public void set(int section, int startPage, int endPage) {
        this.section = section;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    /**
     * Copies the three ints, so later changes to either object do not reach the other.
     */
    public void set(ChapterInfo other) {
        set(other.section, other.startPage, other.endPage);
    }
}
