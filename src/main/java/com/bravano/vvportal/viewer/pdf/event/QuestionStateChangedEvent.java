package com.bravano.vvportal.viewer.pdf.event;

/**
 * Posted when the answers of the page at a position were checked or reset.
 */
public class QuestionStateChangedEvent {
    /**
     * The pager position of the checked or reset page, not its page number.
     */
    public final int position;

    public QuestionStateChangedEvent(int position) {
        this.position = position;
    }
}
