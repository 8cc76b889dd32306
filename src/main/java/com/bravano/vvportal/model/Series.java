/*
 * Describes a series as a BaseItem with itemType 2 that holds a list of BookItem, a HashMap of
 * Integer to Integer, a list of BookPage units and a list of tag strings. equals and hashCode
 * compare the series fields together with the book list and the map, and ignore seriesId,
 * seriesName, seriesFlag, seriesUnits, seriesTags, date, tags, checked and bookDesc. toString
 * lists the series fields and prints each book in bookList.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Series extends BaseItem implements Serializable {
    public int seriesId;
    public int seriesType;
    public String thumb;
    public int sellStatus;
    public String seriesUrl;
    public String channelCover;
    public String bookIdStr;
    public ArrayList<BookItem> bookList;
    public HashMap<Integer, Integer> bookIdIndexMap;
    public ArrayList<BookPage> seriesUnits;
    public int addBookCount;
    public String seriesName;
    public int seriesFlag;
    public ArrayList<String> seriesTags;

    public Series() {
        // Creates a placeholder with id -1 and itemType 2; seriesTags stays null here, unlike in
        // the full constructor.
        super(-1, 2);
    }

    public Series(int id, String name, int rank, String code, String itemTitle,
                  int seriesType, String tag, String thumb, int sellStatus,
                  double level, double weight, String seriesUrl, String channelCover,
                  String bookIdStr, ArrayList<BookItem> bookList, int addBookCount,
                  HashMap<Integer, Integer> bookIdIndexMap, int serial, int seq, long date,
                  String seriesName, int seriesFlag, ArrayList<BookPage> seriesUnits,
                  ArrayList<BookTag> tags, boolean checked, String bookDesc, int seriesId) {
        // The itemType argument is hard-wired to 2, so every series built here reports the series
        // kind.
        super(id, name, rank, code, itemTitle, tag, level, weight, serial, seq, date, tags, 2, checked,
                bookDesc);
        this.seriesId = seriesId;
        this.seriesType = seriesType;
        this.thumb = thumb;
        this.sellStatus = sellStatus;
        this.seriesUrl = seriesUrl;
        this.channelCover = channelCover;
        this.bookIdStr = bookIdStr;
        this.bookList = bookList;
        this.bookIdIndexMap = bookIdIndexMap;
        this.seriesUnits = seriesUnits;
        this.addBookCount = addBookCount;
        this.seriesName = seriesName;
        this.seriesFlag = seriesFlag;
        // No parameter supplies this list: each series gets a fresh empty list that belongs to it
        // alone.
        this.seriesTags = new ArrayList<>();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Series series = (Series) object;
            // Primitive fields are compared first, then the strings, then bookList through
            // BookItem.equals in order, and bookIdIndexMap is compared last.
            if (this.id == series.id && this.rank == series.rank && this.seriesType == series.seriesType
                    && this.sellStatus == series.sellStatus
                    && Double.compare(series.level, this.level) == 0
                    && Double.compare(series.weight, this.weight) == 0
                    && this.addBookCount == series.addBookCount && this.serial == series.serial
                    && this.seq == series.seq
                    && (this.name != null ? this.name.equals(series.name) : series.name == null)
                    && (this.itemTitle != null ? this.itemTitle.equals(series.itemTitle) : series.itemTitle == null)
                    && (this.tag != null ? this.tag.equals(series.tag) : series.tag == null)
                    && (this.thumb != null ? this.thumb.equals(series.thumb) : series.thumb == null)
                    && (this.seriesUrl != null ? this.seriesUrl.equals(series.seriesUrl) : series.seriesUrl == null)
                    && (this.channelCover != null ? this.channelCover.equals(series.channelCover)
                            : series.channelCover == null)
                    && (this.code != null ? this.code.equals(series.code) : series.code == null)
                    && (this.bookIdStr != null ? this.bookIdStr.equals(series.bookIdStr) : series.bookIdStr == null)
                    && (this.bookList != null ? this.bookList.equals(series.bookList) : series.bookList == null)) {
                // HashMap.equals matches when both maps hold the same key-to-value pairs, whatever
                // order they were inserted in.
                result = this.bookIdIndexMap != null ? this.bookIdIndexMap.equals(series.bookIdIndexMap)
                        : series.bookIdIndexMap == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares. Because bookList and the map feed in, adding a
        // book or an entry changes the hash, so a series must not be changed while it is a key in
        // a hash-based collection.
        int result = this.id;
        result = result * 31 + (this.name != null ? this.name.hashCode() : 0);
        result = result * 31 + this.rank;
        result = result * 31 + (this.itemTitle != null ? this.itemTitle.hashCode() : 0);
        result = result * 31 + this.seriesType;
        result = result * 31 + (this.tag != null ? this.tag.hashCode() : 0);
        result = result * 31 + (this.thumb != null ? this.thumb.hashCode() : 0);
        result = result * 31 + this.sellStatus;
        long levelBits = Double.doubleToLongBits(this.level);
        result = result * 31 + (int) (levelBits ^ levelBits >>> 32);
        long weightBits = Double.doubleToLongBits(this.weight);
        result = result * 31 + (int) (weightBits ^ weightBits >>> 32);
        result = result * 31 + (this.seriesUrl != null ? this.seriesUrl.hashCode() : 0);
        result = result * 31 + (this.channelCover != null ? this.channelCover.hashCode() : 0);
        result = result * 31 + (this.code != null ? this.code.hashCode() : 0);
        result = result * 31 + (this.bookIdStr != null ? this.bookIdStr.hashCode() : 0);
        result = result * 31 + (this.bookList != null ? this.bookList.hashCode() : 0);
        result = result * 31 + this.addBookCount;
        result = result * 31 + (this.bookIdIndexMap != null ? this.bookIdIndexMap.hashCode() : 0);
        result = result * 31 + this.serial;
        result = result * 31 + this.seq;
        return result;
    }

    @Override
    public String toString() {
        // BookItem declares no toString, so each book prints as its class name followed by its
        // overridden hashCode in hex.
        return "Series{type=" + this.seriesType + ", thumb=\'" + this.thumb + '\'' + ", sellStatus=" + this.sellStatus + ", url=\'" + this.seriesUrl + '\'' + ", channelCover=\'" + this.channelCover + '\'' + ", bookIdStr=\'" + this.bookIdStr + '\'' + ", bookList=" + this.bookList + ", addBookCount=" + this.addBookCount + ", bookIdIndexMap=" + this.bookIdIndexMap + '}';
    }
}
