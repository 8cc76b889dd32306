/*
 * Holds two page indexes and two page-entry lists, labelled first and second, which are set and
 * read through plain accessors. release() frees both indexes through their own release(), empties
 * both lists, and then nulls all four fields, so any getter called afterwards returns null.
 */
package com.bravano.vvportal.download3;

import com.bravano.vvportal.viewer.pdf.data.model.PageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageIndex;

import java.util.ArrayList;

public class DownloadTaskState {
    private ArrayList<PageEntry> firstItems;
    private ArrayList<PageEntry> secondItems;
    private PdfPageIndex firstPage;
    private PdfPageIndex secondPage;

    /**
     * Each field is checked for null first, so release() may run before any setter or more than
     * once. The lists are cleared in place, which also empties them for any caller still holding
     * the same list object.
     */
    public void release() {
        if (firstPage != null) {
            firstPage.release();
            firstPage = null;
        }

        if (secondPage != null) {
            secondPage.release();
            secondPage = null;
        }

        if (firstItems != null) {
            firstItems.clear();
            firstItems = null;
        }

        if (secondItems != null) {
            secondItems.clear();
            secondItems = null;
        }
    }

    public void setFirstPage(PdfPageIndex firstPage) {
        this.firstPage = firstPage;
    }

    public void setFirstItems(ArrayList<PageEntry> firstItems) {
        this.firstItems = firstItems;
    }

    public PdfPageIndex getFirstPage() {
        return firstPage;
    }

    public void setSecondPage(PdfPageIndex secondPage) {
        this.secondPage = secondPage;
    }

    public void setSecondItems(ArrayList<PageEntry> secondItems) {
        this.secondItems = secondItems;
    }

    public PdfPageIndex getSecondPage() {
        return secondPage;
    }

    public ArrayList<PageEntry> getFirstItems() {
        return firstItems;
    }

    public ArrayList<PageEntry> getSecondItems() {
        return secondItems;
    }
}
