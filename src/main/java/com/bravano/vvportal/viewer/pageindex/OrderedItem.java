/*
 * Named item that sorts ascending by its order number, with a selected flag; compareTo casts its
 * argument, so comparing with anything else throws ClassCastException.
 */
package com.bravano.vvportal.viewer.pageindex;

public class OrderedItem implements Comparable {
    public String text;
    public int order;
    public boolean selected;

    public OrderedItem(String text, int order) {
        this.text = text;
        this.order = order;
    }

    public int compareOrder(OrderedItem obj) {
        return order - obj.order;
    }

    /**
     * default sort
     */
    @Override
    public int compareTo(Object another) {
        return compareOrder((OrderedItem) another);
    }
}
