package com.bravano.vvportal.viewer.pdf.event;

/**
 * Posted when the PDF pager starts moving (true) or comes to rest (false).
 */
public class PageScrollEvent {
    /**
     * Final, so each change of state posts a new event.
     */
    public final boolean scrolling;

    public PageScrollEvent(boolean scrolling) {
        this.scrolling = scrolling;
    }
}
