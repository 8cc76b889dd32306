/*
 * Captures an open reading session: the current book and its name and code, start time, user,
 * state, token, scroll and zoom settings, page order, a list of books and a BookCatalog viewer
 * with its index and source type. equals and hashCode use eleven of these fields. The viewer,
 * viewerIndex and sourceType take no part, so switching viewers keeps the session equal.
 */
package com.bravano.vvportal.model;

import com.bravano.vvportal.viewer.state.BookCatalog;
import java.io.Serializable;
import java.util.ArrayList;

public class ReadingSession implements Serializable {
    public BookItem book;
    public String bookName;
    public String bookCode;
    public long startTime;
    public String userName;
    public int state;
    public String sessionToken;
    public int scrollMode;
    public int zoomLevel;
    public ArrayList<BookItem> books;
    public int pageOrder;
    public BookCatalog viewer;
    public int viewerIndex;
    public int sourceType;

    public ReadingSession(BookItem book, String bookName, String bookCode, long startTime, String userName,
                          int state, String sessionToken, int scrollMode, int zoomLevel, ArrayList<BookItem> books,
                          int pageOrder, int viewerIndex, int sourceType, BookCatalog viewer) {
        // viewer is the last parameter but is stored first; the assignments are independent, so
        // their order has no effect.
        this.viewer = viewer;
        this.viewerIndex = viewerIndex;
        this.book = book;
        this.bookName = bookName;
        this.bookCode = bookCode;
        this.startTime = startTime;
        this.userName = userName;
        this.state = state;
        this.sessionToken = sessionToken;
        this.scrollMode = scrollMode;
        this.zoomLevel = zoomLevel;
        this.books = books;
        this.pageOrder = pageOrder;
        this.sourceType = sourceType;

    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            ReadingSession readingSession = (ReadingSession) object;
            // The int and long settings are compared first so that a mismatch returns before the
            // costlier book and string checks.
            if (this.startTime == readingSession.startTime && this.state == readingSession.state
                    && this.scrollMode == readingSession.scrollMode && this.zoomLevel == readingSession.zoomLevel
                    && this.pageOrder == readingSession.pageOrder
                    && (this.book != null ? this.book.equals(readingSession.book) : readingSession.book == null)
                    && (this.bookName != null ? this.bookName.equals(readingSession.bookName)
                            : readingSession.bookName == null)
                    && (this.bookCode != null ? this.bookCode.equals(readingSession.bookCode)
                            : readingSession.bookCode == null)
                    && (this.userName != null ? this.userName.equals(readingSession.userName)
                            : readingSession.userName == null)
                    && (this.sessionToken != null ? this.sessionToken.equals(readingSession.sessionToken)
                            : readingSession.sessionToken == null)) {
                // The book list is compared element by element in order, again through
                // BookItem.equals.
                result = this.books != null ? this.books.equals(readingSession.books) : readingSession.books == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Follows the same fields as equals, starting from the book's hash, or 0 for no book, and
        // folding the 64-bit startTime into an int.
        int result = this.book != null ? this.book.hashCode() : 0;
        result = result * 31 + (this.bookName != null ? this.bookName.hashCode() : 0);
        result = result * 31 + (this.bookCode != null ? this.bookCode.hashCode() : 0);
        result = result * 31 + (int) (this.startTime ^ this.startTime >>> 32);
        result = result * 31 + (this.userName != null ? this.userName.hashCode() : 0);
        result = result * 31 + this.state;
        result = result * 31 + (this.sessionToken != null ? this.sessionToken.hashCode() : 0);
        result = result * 31 + this.scrollMode;
        result = result * 31 + this.zoomLevel;
        result = result * 31 + (this.books != null ? this.books.hashCode() : 0);
        result = result * 31 + this.pageOrder;
        return result;
    }
}
