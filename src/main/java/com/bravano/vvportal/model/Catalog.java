/*
 * Represents a catalogue node with a parent id, name, icon, position, level, tag, url and a list
 * of CatalogItem children. type, code and parentType are final, while the other fields stay
 * mutable. Equality and hashing use id, index, level, tag, icon and the child list, and leave out
 * type, code, parent, name, url and parentType.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Catalog implements Serializable {
    public int id;
    public final int type;
    public final String code;
    public int parent;
    public String name;
    public String icon;
    public int index;
    public ArrayList<CatalogItem> list;
    public int level;
    public int tag;
    public String url;
    public final int parentType;

    public Catalog(int id, int type, String code, int parent, String name,
                   String icon, int index, ArrayList<CatalogItem> list, int level, int tag,
                   String url, int parentType) {

        this.id = id;
        this.type = type;
        this.code = code;
        this.parent = parent;
        this.name = name;
        this.icon = icon;
        this.index = index;
        this.list = list;
        this.level = level;
        this.tag = tag;
        this.url = url;
        this.parentType = parentType;

    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Catalog catalog = (Catalog) object;
            if (this.id == catalog.id && this.index == catalog.index && this.level == catalog.level
                    && this.tag == catalog.tag
                    && (this.icon != null ? this.icon.equals(catalog.icon) : catalog.icon == null)) {
                // ArrayList.equals compares the children in order through CatalogItem.equals, so
                // the same items in a different order make two catalogs unequal.
                result = this.list != null ? this.list.equals(catalog.list) : catalog.list == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals; the list's hash comes from each CatalogItem.hashCode
        // in order.
        int result = this.id;
        result = result * 31 + (this.icon != null ? this.icon.hashCode() : 0);
        result = result * 31 + this.index;
        result = result * 31 + (this.list != null ? this.list.hashCode() : 0);
        result = result * 31 + this.level;
        result = result * 31 + this.tag;
        return result;
    }
}
