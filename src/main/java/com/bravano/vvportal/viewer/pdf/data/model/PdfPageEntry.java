package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * A page's entry in a big PDF's page map: its inclusive byte range and the md5 of those bytes.
 */
public class PdfPageEntry implements Serializable {
    public int page;
    public long start;
    /**
     * Inclusive, like PageEntry: start 0 and end 99 cover 100 bytes, and md5 covers only those
     * bytes.
     */
    public long end;
    public String md5;

    public PdfPageEntry(int page, long start, long end, String md5) {
        this.page = page;
        this.start = start;
        this.end = end;
        this.md5 = md5;
    }
}
