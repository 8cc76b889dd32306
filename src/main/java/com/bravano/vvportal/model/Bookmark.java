/*
 * Records a bookmark on a page: id, title, time, note, colour and a start and end position. equals
 * and hashCode both use bookmarkId, bookmarkTime, bookmarkStart, title, note and colour. Two
 * bookmarks that differ only in pageNo or bookmarkEnd count as equal and share a hash.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class Bookmark implements Serializable {
    public int pageNo;
    public int bookmarkId;
    public String bookmarkTitle;
    public long bookmarkTime;
    public String bookmarkNote;
    public String bookmarkColor;
    public int bookmarkStart;
    public int bookmarkEnd;

    public Bookmark(int pageNo, int bookmarkId, String bookmarkTitle,
                    long bookmarkTime, String bookmarkNote, String bookmarkColor, int bookmarkStart,
                    int bookmarkEnd) {
        this.pageNo = pageNo;
        this.bookmarkId = bookmarkId;
        this.bookmarkTitle = bookmarkTitle;
        this.bookmarkTime = bookmarkTime;
        this.bookmarkNote = bookmarkNote;
        this.bookmarkColor = bookmarkColor;
        this.bookmarkStart = bookmarkStart;
        this.bookmarkEnd = bookmarkEnd;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Bookmark bookmark = (Bookmark) object;
            // Every int and long field is compared before any string, so a mismatch in id, time or
            // start returns before any String.equals call runs.
            if (this.bookmarkId == bookmark.bookmarkId && this.bookmarkTime == bookmark.bookmarkTime
                    && this.bookmarkStart == bookmark.bookmarkStart
                    && (this.bookmarkTitle != null ? this.bookmarkTitle.equals(bookmark.bookmarkTitle)
                            : bookmark.bookmarkTitle == null)
                    && (this.bookmarkNote != null ? this.bookmarkNote.equals(bookmark.bookmarkNote)
                            : bookmark.bookmarkNote == null)) {
                // A null colour matches only another null colour; a non-null one must be equal as
                // a String.
                result = this.bookmarkColor != null ? this.bookmarkColor.equals(bookmark.bookmarkColor)
                        : bookmark.bookmarkColor == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Starts from bookmarkId and adds title, time, note, colour and start, each multiplied in
        // by 31, which keeps the hash tied to exactly the fields equals checks.
        int result = this.bookmarkId;
        result = result * 31 + (this.bookmarkTitle != null ? this.bookmarkTitle.hashCode() : 0);
        // Splits the 64-bit time into two halves and XORs them so that both halves affect the int
        // hash.
        result = result * 31 + (int) (this.bookmarkTime ^ this.bookmarkTime >>> 32);
        result = result * 31 + (this.bookmarkNote != null ? this.bookmarkNote.hashCode() : 0);
        result = result * 31 + (this.bookmarkColor != null ? this.bookmarkColor.hashCode() : 0);
        result = result * 31 + this.bookmarkStart;
        return result;
    }
}
