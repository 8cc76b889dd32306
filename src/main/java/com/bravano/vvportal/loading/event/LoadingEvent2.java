package com.bravano.vvportal.loading.event;

import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;

/**
 * Posted on the EventBus once the files a book request needs to open are in place; allDownloaded
 * tells whether every file of the book is already local.
 */
public class LoadingEvent2 {
    /**
     * Matched against the loading screen's book by request.bookId. A null request is ignored.
     */
    public final BookRequest request;
    /**
     * When true, the loading screen opens the viewer without checking the files.
     */
    public final boolean allDownloaded;

    public LoadingEvent2(BookRequest request, boolean allDownloaded) {
        this.request = request;
        this.allDownloaded = allDownloaded;
    }
}
