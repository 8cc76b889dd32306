package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * One page of a big PDF: the file that holds it and the inclusive byte range [start, end] of the
 * page in the big file (PdfDownloadUtil.buildPageTasks).
 */
public class PageEntry implements Serializable {
    public String path;
    public int page;
    public long start;
    /**
     * Inclusive, so the page is end - start + 1 bytes long: 0 to 99 is 100 bytes.
     */
    public long end;

    public PageEntry(String path, int page, long start, long end) {
        this.path = path;
        this.page = page;
        this.start = start;
        this.end = end;
    }
}
