/*
 * Holds a titled range of pages, from startPage to endPage, which are fixed once built, along with
 * its list of ordered items and an enabled flag that starts true.
 */
package com.bravano.vvportal.viewer.pageindex;

import java.util.ArrayList;
import java.util.List;

public class PageGroup {
    public String title;
    public String subtitle;
    public String summary;
    public final int startPage;
    public final int endPage;
    public List<OrderedItem> items = new ArrayList<>();
    public boolean enabled = true;
    public String label;

    public PageGroup(int start, int end, String title) {
        this.title = title;
        this.startPage = start;
        this.endPage = end;
    }
}
