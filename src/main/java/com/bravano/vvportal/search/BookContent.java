package com.bravano.vvportal.search;

import java.util.LinkedList;

/**
 * A page's text as parsed from the renderer's page JSON: its MediaBox, text rows and character
 * rectangles.
 */
public class BookContent {
    public String pageNo;

    public String mediaBox;

    public LinkedList<String> texts;

    public LinkedList<RectEntry> rects;

    /**
     * A page needs both a MediaBox and a Content array.
     */
    public boolean isValid() {
        // rects is not checked, so a valid page may have no rectangles.
        return mediaBox != null && texts != null;
    }

    public static class RectEntry {
        public final String key;
        public final String value;

        public RectEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
