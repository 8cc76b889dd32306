/*
 * Holds one media file of a PDF book as a read-only record. The constructor sets all seven fields
 * once, and each getter only returns its field, so a change after loading means building a new
 * object.
 */
package com.bravano.vvportal.viewer.pdf.data.entity;

import java.io.Serializable;

/**
 * A media file of a PDF book, from the book's media.txt and the media_list table.
 */
public class BookMedia implements Serializable {
    private int id;
    private int type;
    private String url;
    private long fileSize;
    private int bookId;
    private String subtitleUrl;
    private int fileState;

    /**
     * The arguments follow the order the fields are declared in, so a caller building this from a
     * row or a text line must pass them in that order.
     */
    public BookMedia(int id, int type, String url, long fileSize, int bookId, String subtitleUrl, int fileState) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.fileSize = fileSize;
        this.bookId = bookId;
        this.subtitleUrl = subtitleUrl;
        this.fileState = fileState;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getBookId() {
        return bookId;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public int getFileState() {
        return fileState;
    }
}
