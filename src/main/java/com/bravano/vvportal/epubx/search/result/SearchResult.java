/*
 * Holds one search hit: its position in the search order, its title, a label whose trailing digits
 * become a numeric tiebreaker, and the Target to open. The second constructor builds a placeholder
 * hit for a query that found nothing. Sorting compares order first and label number second.
 */
package com.bravano.vvportal.epubx.search.result;

import com.bravano.vvportal.epubx.util.EpubUtil;

import java.io.Serializable;

public class SearchResult implements Serializable, Comparable {

    private int order;

    private String title;

    private String label;

    /**
     * Parsed from the label in the main constructor. The no-result constructor leaves it at 0, and
     * its title stays null.
     */
    private int labelNumber;

    private Target target;

    public SearchResult(int order, String title, String label, Target target) {
        this.order = order;
        this.title = title;
        this.label = label;
        this.target = target;
        // Skips the first five characters and parses the rest, so "abcde12" gives 12. A shorter
        // label throws StringIndexOutOfBoundsException, and a tail that is not a plain integer
        // throws NumberFormatException.
        labelNumber = Integer.parseInt(this.label.substring(5));
    }

    public SearchResult(String queryLabel) {
        order = 0;

        label = "";

        // The target carries the query and a message quoting it, for display when a search came
        // back empty.
        target = EpubUtil.createTarget(queryLabel, "很抱歉没有找到\"" + queryLabel + "\"相关的内容");
    }

    /**
     * Sorts ascending by order, then by label number. Orders 2 and 1 give 1, so the first sorts
     * after; equal orders with label numbers 3 and 7 give -4.
     */
    public int compareWith(SearchResult searchResult) {
        if (order == searchResult.order) {
            return labelNumber - searchResult.labelNumber;
        } else {
            return order - searchResult.order;
        }
    }

    public String getLabel() {
        return label;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable takes Object, so comparing with anything other than a SearchResult
        // throws ClassCastException.
        return compareWith((SearchResult) o);
    }

    public Target getTarget() {
        return target;
    }
}
