/*
 * Describes one book as a BaseItem with itemType 1, adding cover, title, sale status, url, page
 * count, timestamps, price, reading progress and download and read states. equals and hashCode
 * cover a fixed subset of catalogue fields and leave out the progress, timing, price and state
 * fields. A book whose reading progress or download state changes therefore stays equal to its
 * earlier copy and keeps the same hash.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BookItem extends BaseItem implements Serializable {
    public String coverUrl;
    public String title;
    public int sellStatus;
    public String url;
    public int pageTotal;
    public int sortOrder;
    public long createTime;
    public long updateTime;
    public double price;
    public float progressRatio;
    public int downloadState;
    public int readStatus;
    public int flag;

    public BookItem() {
        // Creates a placeholder book with id -1 and itemType 1; every other field stays at its
        // default until assigned.
        super(-1, 1);
    }

    public BookItem(int id, String name, int rank, String code,
                    String itemTitle, String coverUrl, String title, int sellStatus, String tag, double level,
                    double weight, String url, int pageTotal, int sortOrder,
                    int serial, int seq, long date, long createTime, long updateTime, double price,
                    int readStatus, int downloadState, float progressRatio, int flag, ArrayList<BookTag> tags
            , boolean checked, String bookDesc) {
        // The itemType argument is hard-wired to 1, so every book built through this constructor
        // reports the book kind whatever the caller intends.
        super(id, name, rank, code, itemTitle, tag, level, weight, serial, seq, date, tags, 1, checked, bookDesc);
        this.coverUrl = coverUrl;
        this.title = title;
        this.sellStatus = sellStatus;
        this.url = url;
        this.pageTotal = pageTotal;
        this.sortOrder = sortOrder;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.price = price;
        this.progressRatio = progressRatio;
        this.downloadState = downloadState;
        this.readStatus = readStatus;
        this.flag = flag;

    }

    /**
     * Matches id, rank, sellStatus, level, weight, pageTotal, sortOrder, serial and seq, plus the
     * strings name, code, itemTitle, coverUrl, title, tag and url. createTime, updateTime, price,
     * progressRatio, downloadState, readStatus, flag, date, tags, checked and bookDesc are
     * ignored.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            BookItem bookItem = (BookItem) object;
            // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
            // bit patterns that hashCode uses.
            if (this.id == bookItem.id && this.rank == bookItem.rank && this.sellStatus == bookItem.sellStatus
                    && Double.compare(bookItem.level, this.level) == 0
                    && Double.compare(bookItem.weight, this.weight) == 0
                    && this.pageTotal == bookItem.pageTotal && this.sortOrder == bookItem.sortOrder
                    && this.serial == bookItem.serial && this.seq == bookItem.seq
                    && (this.name != null ? this.name.equals(bookItem.name) : bookItem.name == null)
                    && (this.code != null ? this.code.equals(bookItem.code) : bookItem.code == null)
                    && (this.itemTitle != null ? this.itemTitle.equals(bookItem.itemTitle) : bookItem.itemTitle == null)
                    && (this.coverUrl != null ? this.coverUrl.equals(bookItem.coverUrl) : bookItem.coverUrl == null)
                    && (this.title != null ? this.title.equals(bookItem.title) : bookItem.title == null)
                    && (this.tag != null ? this.tag.equals(bookItem.tag) : bookItem.tag == null)) {
                // url is checked last and its result becomes the answer; it is reached only when
                // every earlier field has matched.
                result = this.url != null ? this.url.equals(bookItem.url) : bookItem.url == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, multiplying by 31 at each step and letting
        // int overflow wrap. Example: id 5 with a null name gives 5*31+0 = 155, and then rank 2
        // gives 155*31+2 = 4807.
        int result = this.id;
        result = result * 31 + (this.name != null ? this.name.hashCode() : 0);
        result = result * 31 + this.rank;
        result = result * 31 + (this.code != null ? this.code.hashCode() : 0);
        result = result * 31 + (this.itemTitle != null ? this.itemTitle.hashCode() : 0);
        result = result * 31 + (this.coverUrl != null ? this.coverUrl.hashCode() : 0);
        result = result * 31 + (this.title != null ? this.title.hashCode() : 0);
        result = result * 31 + this.sellStatus;
        result = result * 31 + (this.tag != null ? this.tag.hashCode() : 0);
        long levelBits = Double.doubleToLongBits(this.level);
        // Folds the 64-bit pattern into an int by XORing its high and low halves, as
        // Double.hashCode does.
        result = result * 31 + (int) (levelBits ^ levelBits >>> 32);
        long weightBits = Double.doubleToLongBits(this.weight);
        result = result * 31 + (int) (weightBits ^ weightBits >>> 32);
        result = result * 31 + (this.url != null ? this.url.hashCode() : 0);
        result = result * 31 + this.pageTotal;
        result = result * 31 + this.sortOrder;
        result = result * 31 + this.serial;
        result = result * 31 + this.seq;
        return result;
    }
}
