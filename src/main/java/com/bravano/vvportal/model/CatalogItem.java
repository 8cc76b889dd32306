/*
 * Holds one catalogue entry with its display text, url, status, code, depth, order, tag and a
 * selected flag. level2 is final. equals and hashCode use id, status, depth, tag, order and code
 * only.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class CatalogItem implements Serializable {
    public int id;
    public int type;
    public String item;
    public int level;
    public String url;
    public int status;
    /**
     * Never set by the constructor, so it starts false. It takes no part in equals or hashCode, so
     * toggling it leaves an item's equality and hash unchanged.
     */
    public boolean selected;
    public String code;
    public int depth;
    public int order;
    public int tag;
    public final int level2;

    public CatalogItem(int id, int type, String item, int level, String url,
                       int status, String code, int depth, int order,
                       int tag, int level2) {

        this.id = id;
        this.type = type;
        this.item = item;
        this.level = level;
        this.url = url;
        this.status = status;
        this.code = code;
        this.depth = depth;
        this.tag = tag;
        this.order = order;
        this.level2 = level2;

    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            CatalogItem catalogItem = (CatalogItem) object;
            if (this.id == catalogItem.id && this.status == catalogItem.status && this.depth == catalogItem.depth
                    && this.tag == catalogItem.tag && this.order == catalogItem.order) {
                // item, type, level, url and level2 are not compared, so entries that differ only
                // in those fields are equal.
                result = this.code != null ? this.code.equals(catalogItem.code) : catalogItem.code == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Example: id 3 and status 1 give 3*31+1 = 94; code, depth, tag and order are then folded
        // in the same way.
        int result = this.id;
        result = result * 31 + this.status;
        result = result * 31 + (this.code != null ? this.code.hashCode() : 0);
        result = result * 31 + this.depth;
        result = result * 31 + this.tag;
        result = result * 31 + this.order;
        return result;
    }
}
