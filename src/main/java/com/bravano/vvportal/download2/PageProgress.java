package com.bravano.vvportal.download2;

/**
 * 页面数据状态
 */
public class PageProgress {
    public long startTime;
    public long endTime;
    public int pageCount;
    public int pageIndex;
    // Bytes the current chunk still needs (its length less what an earlier run left on disk).
    public long remaining;

    /**
     * Sets all the times and counters back to zero so the object can be reused.
     */
    public void reset() {
        startTime = 0L;
        endTime = 0L;
        pageCount = 0;
        pageIndex = 0;
        remaining = 0;
    }
}
