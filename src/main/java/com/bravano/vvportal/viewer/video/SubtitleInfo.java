package com.bravano.vvportal.viewer.video;

import java.util.ArrayList;
import java.util.List;

/**
 * The subtitle lines of one video page, read from the book's subtitle file (LyricParser.loadSubtitle).
 */
public class SubtitleInfo {
    public final int bookId;
    public final int pageId;
    public final String file;
    // In file order; each line's index is its position here.
    public final List<SubtitleLine> lines = new ArrayList<>();

    /**
     * lines starts empty and is filled after construction; the list is final, its content is not.
     */
    public SubtitleInfo(int bookId, int pageId, String file) {
        this.bookId = bookId;
        this.pageId = pageId;
        this.file = file;
    }
}
