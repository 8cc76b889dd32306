package com.bravano.vvportal.viewer.pdf.data.model;

import android.util.SparseArray;

/**
 * A big PDF's page map (PdfDownloadUtil.parsePageIndex): the entries by page number, the page
 * total, the file's length in bytes and its md5.
 */
public class PdfPageIndex {
    public SparseArray<PdfPageEntry> pages;
    public int pageCount;
    public long length;
    public String md5;

    public PdfPageIndex(SparseArray<PdfPageEntry> pages, int pageCount, long length, String md5) {
        this.pages = pages;
        this.pageCount = pageCount;
        this.length = length;
        this.md5 = md5;
    }

    /**
     * Empties the shared map in place; pageCount, length and md5 keep their values. pages must not
     * be null.
     */
    public void release() {
        pages.clear();
    }
}
