package com.bravano.vvportal.viewer.pdf.data;

import java.io.Serializable;

/**
 * A table-of-contents entry of a PDF book, from the book's menu.txt and the book_menu table.
 */
public class PageMenu implements Serializable {
    public int bookId;
    public int level;
    public int page;
    public int order;
    public String value;

    /**
     * Stores the fields as given; level, page and order are not checked against the book.
     */
    public PageMenu(int bookId, int level, int page, int order, String value) {
        this.bookId = bookId;
        this.level = level;
        this.page = page;
        this.order = order;
        this.value = value;
    }
}
