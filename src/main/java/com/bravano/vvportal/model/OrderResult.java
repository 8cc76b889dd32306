package com.bravano.vvportal.model;

import java.io.Serializable;

/**
 * An order as the server answered it (ResponseParser.parseOrder); BookDao keeps it in alipay and,
 * once paid, in buy_record. Times are in seconds.
 */
public class OrderResult implements Serializable {
    public int userId;
    public String identifier;
    public int itemType;
    public int companyId;
    public String companyIdentifier;
    public int itemId;
    /**
     * The period goods entry the order was placed for.
     */
    public BookTag tag;
    public String name;
    public int channelId;
    // 2 paid, 0 not paid yet
    public int payStatus;
    /**
     * Unboxed from the Double argument, so a null price throws NullPointerException in the
     * constructor.
     */
    public double price;
    public String orderNo;
    public long time;
    public long startTime;
    public long expirationTime;
    public int payMethod;

    /**
     * The detail, container and payment-SDK arguments are taken but not kept: nothing reads them.
     */
    public OrderResult(int userId, String identifier, int itemType, int companyId, String companyIdentifier,
                       int itemId, BookTag tag, String name, String detail, String containerTitle,
                       String containerSn, int channelId, int payStatus, Double price, String orderNo,
                       long time, long startTime, long expirationTime, int payMethod, String partnerId,
                       String signStr, String subject, String body, String service, String charset,
                       String signType, String notifyUrl, String paymentType, String sellerId,
                       String itBPay, String noncestr, String prepayId, String packageStr,
                       String paramStr) {
        // Of the 34 arguments only 16 are stored; the other 18 are dropped here.
        this.userId = userId;
        this.identifier = identifier;
        this.itemType = itemType;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.itemId = itemId;
        this.tag = tag;
        this.name = name;
        this.channelId = channelId;
        this.payStatus = payStatus;
        this.price = price;
        this.orderNo = orderNo;
        this.time = time;
        this.startTime = startTime;
        this.expirationTime = expirationTime;
        this.payMethod = payMethod;
    }
}
