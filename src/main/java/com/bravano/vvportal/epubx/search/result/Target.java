package com.bravano.vvportal.epubx.search.result;

import java.io.Serializable;

/**
 * Where a search result leads: the text searched for and the text shown for the hit.
 */
public class Target implements Serializable {
    /**
     * Serializable, so it can be put in an Intent or Bundle with the query kept alongside the hit.
     */
    public final String query;
    public final String text;

    public Target(String query, String text) {
        this.query = query;
        this.text = text;
    }
}
