package com.bravano.vvportal.model;

import java.io.Serializable;

/**
 * A period goods entry of a book or series: the purchase option and how long a purchase of it
 * stays valid. Times are in seconds; -1 marks a value not known yet.
 */
public class BookTag implements Serializable {
    public int id;
    public int itemId;
    public int itemType;
    // 0 lifetime, 1 usePeriod days from the purchase, 2 the fixed pre-sale window.
    public int type;
    /**
     * A number of days, counted from the purchase when type is 1.
     */
    public int usePeriod;
    /**
     * Seconds, as is preSaleEnd; they bound the window used when type is 2.
     */
    public long preSaleStart;
    public long preSaleEnd;
    public int isActive;
    public int companyId;
    public int enable;
    public long discountStart;
    public long discountEnd;
    public double discountPrice;
    // 1 not purchased, 2 purchased.
    public int purchaseState;
    public long buyTime;
    public long startTime;
    /**
     * Seconds, or -1 while it is not known yet.
     */
    public long expirationTime;
    public boolean available;

    /**
     * Every argument is stored as given, in field order; any -1 marker must come from the caller.
     */
    public BookTag(int id, int itemId, int itemType, int type, int usePeriod,
                   long preSaleStart, long preSaleEnd, int isActive, int companyId, int enable,
                   long discountStart, long discountEnd, double discountPrice, int purchaseState,
                   long buyTime, long startTime, long expirationTime, boolean available) {
        this.id = id;
        this.itemId = itemId;
        this.itemType = itemType;
        this.type = type;
        this.usePeriod = usePeriod;
        this.preSaleStart = preSaleStart;
        this.preSaleEnd = preSaleEnd;
        this.isActive = isActive;
        this.companyId = companyId;
        this.enable = enable;
        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;
        this.purchaseState = purchaseState;
        this.buyTime = buyTime;
        this.startTime = startTime;
        this.expirationTime = expirationTime;
        this.available = available;
    }
}
