/*
 * Groups a page name with an index and a count; with no constructor declared, every field starts
 * at null or 0.
 */
package com.bravano.vvportal.model;

public class PageRef {
    public String pageName;
    public int pageIndex;
    public int pageCount;

}
