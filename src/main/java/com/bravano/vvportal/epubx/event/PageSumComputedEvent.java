package com.bravano.vvportal.epubx.event;

/**
 * Posted when the reader has counted the pages of every section: the book's page total.
 */
public class PageSumComputedEvent {
    /**
     * The total over all sections, not one chapter's count.
     */
    public final int pageSum;

    public PageSumComputedEvent(int pageSum) {
        this.pageSum = pageSum;
    }
}
