package com.bravano.vvportal.loading.event;

/**
 * Posted on the EventBus when a book's load has ended without the book being ready (a failed
 * download or a cancelled load); the loading screen for that book gives up.
 */
public class LoadingEvent {
    /**
     * The loading screen acts only when this is true; LoadingHelper always posts true.
     */
    public final boolean cancelled;
    public final int bookId;

    public LoadingEvent(boolean cancelled, int bookId) {
        this.cancelled = cancelled;
        this.bookId = bookId;
    }
}
