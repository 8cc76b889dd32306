/*
 * Holds the background music of one page as a read-only record. The constructor sets all six
 * fields, and the getters return them unchanged.
 */
package com.bravano.vvportal.viewer.pdf.data.entity;

import java.io.Serializable;

/**
 * Background music of one PDF page, from the book's pageBgm.txt and the book_page_bgm table.
 */
public class PageBgm implements Serializable {
    private int id;
    private int bookId;
    private int mediaId;
    /**
     * The start and end times stay the strings they were read as. Nothing here parses or checks
     * them, so an empty or malformed value reaches whoever reads it.
     */
    private String start;
    private String end;
    private int page;

    public PageBgm(int id, int bookId, int mediaId, String start, String end, int page) {
        this.id = id;
        this.bookId = bookId;
        this.mediaId = mediaId;
        this.start = start;
        this.end = end;
        this.page = page;
    }

    public int getId() {
        return id;
    }

    public int getBookId() {
        return bookId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getPage() {
        return page;
    }
}
