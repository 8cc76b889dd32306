package com.bravano.vvportal.search;

import java.util.List;
import java.util.Map;

/**
 * One page's row from the search database; mediaBox and rectMap are filled later from the page's
 * cache JSON.
 */
public class PageSearchResult {
    /**
     * An int here, while BookContent keeps its page number as a String.
     */
    public int pageNo;

    // The page's rows joined into one string
    public String text;

    public String keyword;

    // Each row's start offset and length in text
    public List<Range> ranges;

    /**
     * Null until filled from the page's cache JSON.
     */
    public String mediaBox;

    // Character index to "left,top,right,bottom"
    public Map<String, String> rectMap;

    public static class Range {
        public int start;
        public int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
