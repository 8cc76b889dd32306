package com.bravano.vvportal.viewer.pdf.event;

/**
 * Posted when a page is shown: the page and the pager position it is shown at. The page views
 * answer with a LinkStateEvent for their question links.
 */
public class LinkPageEvent {
    public final int page;
    /**
     * The pager slot; the LinkStateEvent answers quote this, not page.
     */
    public final int position;

    public LinkPageEvent(int page, int position) {
        this.page = page;
        this.position = position;
    }
}
