package com.bravano.vvportal.util2;

import com.bravano.vvportal.viewer.pdf.state.BookState;

/**
 * Page numbers derived from the viewer's page state.
 */
public class PageIndexUtil {

    // The page a bookmark is made on: the current page; in a spread the left page, or the right
    // one when the left is the empty slot before the cover (page 0, PageLayoutUtil.getPagePair).
    public static int getBookmarkPage(boolean singlePageMode, BookState state) {
        // state must not be null. In a spread, only currentPage 0 (the empty slot) moves the
        // bookmark to the paired page.
        if (singlePageMode || state.currentPage > 0) {
            return state.currentPage;
        }
        return state.pairedPage;
    }
}
