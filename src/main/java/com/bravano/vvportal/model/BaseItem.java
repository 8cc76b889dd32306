/*
 * Supplies the shared serializable base for catalogue entries: identity, naming, ranking, level
 * and weight, ordering numbers, a date and a list of BookTag values. itemType is final, so the
 * kind of an item is fixed at construction; the subclasses shown pass 1 for BookItem and 2 for
 * Series.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseItem implements Serializable {
    public int id;
    public final int itemType;
    public String bookDesc;
    public boolean checked;
    public String name;
    public int rank;
    public String code;
    public String itemTitle;
    public String tag;
    public double level;
    public double weight;
    public int serial;
    public int seq;
    public long date;
    public ArrayList<BookTag> tags;

    /**
     * Sets only id and itemType; every other field keeps its default of null, 0, 0.0 or false.
     * Subclass no-argument constructors use this with id -1.
     */
    protected BaseItem(int id, int itemType) {
        this.id = id;
        this.itemType = itemType;
    }

    public BaseItem(int id, String name, int rank, String code, String itemTitle,
                    String tag, double level, double weight, int serial,
                    int seq, long date, ArrayList<BookTag> tags,
                    int itemType, boolean checked, String bookDesc) {

        this.bookDesc = bookDesc;
        this.checked = checked;
        this.id = id;
        this.itemType = itemType;
        this.name = name;
        this.rank = rank;
        this.code = code;
        this.itemTitle = itemTitle;
        this.tag = tag;
        this.level = level;
        this.weight = weight;
        this.serial = serial;
        this.seq = seq;
        this.date = date;
        // The caller's list reference is stored as given, so later changes to that list show up in
        // this item.
        this.tags = tags;
    }

}
