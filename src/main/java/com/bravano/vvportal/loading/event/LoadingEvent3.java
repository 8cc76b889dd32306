package com.bravano.vvportal.loading.event;

/**
 * Posted on the EventBus while a book loads: type 0 is a progress step, type 1 the end of the
 * fetch; progress is a percentage (at most 100).
 */
public class LoadingEvent3 {
    public final int type;
    public final int bookId;
    /**
     * At 100 the loading screen counts the first pages as in. With type 1, 99 or more makes it
     * check the files again.
     */
    public final int progress;

    public LoadingEvent3(int type, int bookId, int progress) {
        this.type = type;
        this.bookId = bookId;
        this.progress = progress;
    }
}
