/*
 * Groups a BookItem, a Series, a BookCatalog, a PlayState and an int index into one holder whose
 * fields are all public and final, assigned as given by the constructor with no null or range
 * checks.
 */
package com.bravano.vvportal.multimedia.entity;

import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.PlayState;

public class TrackItem {
    public final BookItem book;
    public final Series item;
    public final BookCatalog pageLayout;
    public final PlayState viewerOptions;
    public final int index;

    public TrackItem(BookItem book, Series item, BookCatalog pageLayout, PlayState viewerOptions, int index) {
        this.book = book;
        this.item = item;
        this.pageLayout = pageLayout;
        this.viewerOptions = viewerOptions;
        this.index = index;
    }
}
