package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * A member's download of one book, kept in download_info. The book name, type and level are not
 * stored; they come from the book when the row is loaded.
 */
public class BookRequest implements Serializable {
    public int bookId;
    // The book's format: 0 PDF, 1 EPUB, 2 audio, 3 video, 4 media; -1 when not known.
    public int format;
    public int memberId;
    public int mediaProgress;
    public int pdfProgress;
    public int mediaStatus;
    public int pdfStatus;
    public boolean isOffline;
    // Set when the user has just clicked this book.
    public boolean selected;
    public String bookName;
    public String bookType;
    public int bookLevel;
    // When the page cache took this request up, for the traffic log.
    public long startTime;

    public BookRequest(int bookId, int format, int memberId, int mediaProgress, int pdfProgress,
                       int mediaStatus, int pdfStatus, boolean isOffline, boolean selected,
                       String bookName, String bookType, int bookLevel) {
        this.bookId = bookId;
        this.format = format;
        this.memberId = memberId;
        this.mediaProgress = mediaProgress;
        this.pdfProgress = pdfProgress;
        this.mediaStatus = mediaStatus;
        this.pdfStatus = pdfStatus;
        this.isOffline = isOffline;
        this.selected = selected;
        this.bookName = bookName;
        this.bookType = bookType;
        this.bookLevel = bookLevel;
    }

    // Takes over the other request's selection (the same book queued again).
    public void syncSelection(BookRequest other) {
        // Copies only selected; the progress, status and startTime of this request stay as they
        // were.
        selected = other.selected;
    }
}
