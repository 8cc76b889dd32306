package com.bravano.vvportal.download3;

/**
 * Byte and count totals of the request being downloaded, which ProgressHelper turns into the
 * request's progress and the loading screen's percentage.
 */
public class PageState {
    // Bytes of all the request's files, those already finished and those of the file in flight.
    public long totalSize;
    public long finishedSize;
    public long currentSize;
    // Bytes the loading screen waits for: the book's font, then the big PDF up to the end of the
    // first pages.
    public long existingSize;
    public long remainingSize;
    // The big PDF: its length, the bytes read this run and the offset the run started at.
    public long totalCount;
    public long doneCount;
    public long extraCount;
    public int lastCountProgress;
    public int lastPercent;
    // A document file: bytes read and its length.
    public long doneEntries;
    public long totalEntries;
    public int pageTotal;
    // Bytes received by the current ranged and single-file download, for the traffic log.
    public long chunkTrafficBytes;
    public long fileTrafficBytes;

    /**
     * Zeroes every field for the next request; a field added to this class must be zeroed here
     * too, or its value carries over.
     */
    public void reset() {
        totalSize = 0;
        finishedSize = 0;
        currentSize = 0;
        existingSize = 0;
        remainingSize = 0;
        totalCount = 0;
        doneCount = 0;
        extraCount = 0;
        lastCountProgress = 0;
        lastPercent = 0;
        doneEntries = 0;
        totalEntries = 0;
        pageTotal = 0;
        chunkTrafficBytes = 0;
        fileTrafficBytes = 0;
    }
}
