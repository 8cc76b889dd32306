package com.bravano.vvportal.viewer;

import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;

import java.io.Serializable;

/**
 * What every viewer keeps of the open book: the book and its series, how it may be read, and the
 * state of the viewer's bars and touch handling. It is Serializable, so the viewers can keep it
 * across recreation.
 */
public class ViewerBook implements Serializable {
    /**
     * BookItem and Series must also be Serializable, or writing this object into a Bundle fails.
     */
    public BookItem book;
    public Series series;
    public int bookId;
    // The book file the viewer opens, and its time (signed when the file is opened).
    public String bookUrl;
    public long fileTime;
    // A restricted book is read as a trial; bookInfo.accessType then says what unlocks it.
    public boolean restricted;
    /**
     * Made together with the object, so a new instance never has a null bookInfo.
     */
    public BookAccess bookInfo = new BookAccess();
    // Only the first sections can be read (up to the viewer's own limit).
    public boolean sectionLimited;
    public boolean hasMenu;
    public boolean barsShown;
    public boolean barsPinned;
    // Border height of the page, in pixels.
    public int scrollY;
    // Passed on to the share dialog.
    public int shareContent;
    public long shareType;
    public int readingPosition;
    // The signed-in member's id, -1 for nobody.
    public int memberId;
    public boolean personalAvailable;
    public boolean showFolder;
    public boolean settingsVisible;
    public boolean leftToRight;
    public boolean rotateMenuVisible;
    public boolean adapterDestroyed;
    // While set, the pages take no touches.
    public boolean touchLocked;
    public int selectionStart;
    public long lastTapTime;
    // While the audio seek dialog is shown.
    public boolean audioProgressShowing;

    /**
     * Static, so it holds no reference to an outer object and serializes on its own.
     */
    public static class BookAccess implements Serializable {
        // 2: signing in unlocks the book, 3: buying it does.
        public int accessType;
        // The key the book file is opened with.
        public String key = "";
    }
}
