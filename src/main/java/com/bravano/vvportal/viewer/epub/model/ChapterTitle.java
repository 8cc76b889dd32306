package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * A table-of-contents entry of an EPUB book: its title, the section (from 1) it opens, the anchor
 * in that section and its nesting level (0 at the top).
 */
public class ChapterTitle implements Serializable {
    public int bookId;
    public int playOrder;
    /**
     * The section this entry opens, counted from 1.
     */
    public int chapterNo;
    public String title;
    /**
     * Where in that section the entry points.
     */
    public String anchor;
    /**
     * 0 for top-level entries; higher levels nest under them.
     */
    public int level;

    public ChapterTitle(int bookId, int playOrder, int chapterNo, String title, String anchor, int level) {
        this.bookId = bookId;
        this.playOrder = playOrder;
        this.chapterNo = chapterNo;
        this.title = title;
        this.anchor = anchor;
        this.level = level;
    }
}
