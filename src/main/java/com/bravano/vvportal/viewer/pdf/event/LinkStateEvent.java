package com.bravano.vvportal.viewer.pdf.event;

/**
 * Whether the page at a pager position has question links, and whether they are all answered.
 */
public class LinkStateEvent {
    public final int position;
    public final boolean hasLinkPage;
    /**
     * Whether every question link is answered; read it together with hasLinkPage.
     */
    public final boolean linkState;

    public LinkStateEvent(int position, boolean hasLinkPage, boolean linkState) {
        this.position = position;
        this.hasLinkPage = hasLinkPage;
        this.linkState = linkState;
    }
}
