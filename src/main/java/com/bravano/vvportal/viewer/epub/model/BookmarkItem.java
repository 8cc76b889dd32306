package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * An EPUB bookmark: the section, the position in it as a fraction scaled by 100,000, the text
 * shown for it and when it was added.
 */
public class BookmarkItem implements Serializable {
    public int sectionNo;
    /**
     * Not a percentage: the position is scaled by 100,000, so 50,000 is halfway through the
     * section.
     */
    public int percent;
    public String text;
    public int addTime;

    public BookmarkItem(int sectionNo, int percent, String text, int addTime) {
        this.sectionNo = sectionNo;
        this.percent = percent;
        this.text = text;
        this.addTime = addTime;
    }
}
