/*
 * Describes a channel that groups Series and Catalog lists together with display settings,
 * template and count limits, opening data and catalogue references. Channels sort by rank, highest
 * first. Equality and hashing use ten fields, ending with the series list, which compares each
 * Series through its own deep equals.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Channel implements Serializable, Comparable {
    public int type;
    public int owner;
    public int weight;
    public String thumb;
    public int items;
    public int rank;
    public int tag;
    public String channelIdentifier;
    public String fcolor;
    public int status;
    public ArrayList<Series> series;
    public ArrayList<String> type2;
    public final int tpl;
    public final int tpl2;
    public final int tpl3;
    public final int cmin;
    public final int cmax;
    public final int source;
    public final String dateOpen;
    public int channelOpen;
    public int channelState;
    public final int level;
    public ArrayList<Catalog> catalogs;
    public int catalogType;
    public String name;
    public int catalogId;
    public final String catalogCode;

    public Channel(int type, int owner, int weight, String thumb,
                   int items, int rank, int tag, String channelIdentifier,
                   String fcolor, int status, ArrayList<Series> series,
                   ArrayList<String> type2, int tpl, int tpl2,
                   int tpl3, int cmin, int cmax, int source,
                   String dateOpen, int channelOpen, int channelState ,
                   int level, ArrayList<Catalog> catalogs, int catalogType,
                   String name ,int catalogId, String catalogCode) {

        // The fields are assigned in a different order from the parameters; none reads another
        // field, so the order has no effect.
        this.catalogId = catalogId;
        this.catalogCode = catalogCode ;
        this.name = name;
        this.catalogType = catalogType;
        this.catalogs = catalogs;
        this.level = level;
        this.channelOpen = channelOpen;
        this.channelState = channelState;
        this.type = type;
        this.owner = owner;
        this.thumb = thumb;
        this.items = items;
        this.rank = rank;
        this.tag = tag;
        this.channelIdentifier = channelIdentifier;
        this.fcolor = fcolor;
        this.status = status;
        this.series = series;
        this.type2 = type2;
        this.weight = weight;
        this.tpl = tpl;
        this.tpl2 = tpl2;
        this.tpl3 = tpl3;
        this.cmin = cmin;
        this.cmax = cmax;
        this.source = source;
        this.dateOpen = dateOpen;
    }

    // Higher rank sorts first.
    @Override
    public int compareTo(Object object) {
        Channel channel = (Channel) object;
        // Negating the rank difference puts larger ranks first: with ranks 5 and 3 the result is
        // -(5-3) = -2, so the rank-5 channel sorts ahead. Equal ranks return 0 even when equals is
        // false, so any sorted collection keyed on this order treats such channels as ties.
        return -(this.rank - channel.rank);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Channel channel = (Channel) object;
            // weight, type2, the tpl and cmin/cmax limits, source, the open fields, level,
            // catalogs, name and the catalog ids are not compared.
            if (this.type == channel.type && this.owner == channel.owner && this.items == channel.items
                    && this.rank == channel.rank && this.tag == channel.tag && this.status == channel.status
                    && (this.thumb != null ? this.thumb.equals(channel.thumb) : channel.thumb == null)
                    && (this.channelIdentifier != null ? this.channelIdentifier.equals(channel.channelIdentifier) : channel.channelIdentifier == null)
                    && (this.fcolor != null ? this.fcolor.equals(channel.fcolor) : channel.fcolor == null)) {
                // List equality compares each Series in order through Series.equals, which in turn
                // compares its bookList book by book.
                result = this.series != null ? this.series.equals(channel.series) : channel.series == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same ten fields that equals checks, multiplying by 31 at each step.
        int result = this.type;
        result = result * 31 + this.owner;
        result = result * 31 + (this.thumb != null ? this.thumb.hashCode() : 0);
        result = result * 31 + this.items;
        result = result * 31 + this.rank;
        result = result * 31 + this.tag;
        result = result * 31 + (this.channelIdentifier != null ? this.channelIdentifier.hashCode() : 0);
        result = result * 31 + (this.fcolor != null ? this.fcolor.hashCode() : 0);
        result = result * 31 + this.status;
        result = result * 31 + (this.series != null ? this.series.hashCode() : 0);
        return result;
    }
}
