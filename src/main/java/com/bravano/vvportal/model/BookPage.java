package com.bravano.vvportal.model;

import java.io.Serializable;

/**
 * A web page (news, journal or service entry) of a series, stored in the web_url table. Times are
 * in milliseconds; -10086 marks an id or layout value the source did not give.
 */
public class BookPage implements Serializable {
    /**
     * -10086 when the source gave no id.
     */
    public int id;
    public int seriesId;
    public String title;
    public String summary;
    public int webOrder;
    // 6 is news, which shows only its start time.
    public int serviceType;
    public int serviceId;
    public int type;
    public int itemType;
    public int extend;
    public String url;
    public String imageUrl;
    public boolean isPraised;
    public String webFrom;
    public int upCount;
    /**
     * Milliseconds, as is endTime.
     */
    public long startTime;
    public String startTimeStr;
    public long endTime;
    public String endTimeStr;
    public int showTitle;
    public int showPraise;
    public int showComment;
    public int showShare;
    // 1 cover before the text, 2 after it, anything else a full-width cover above.
    public int imagePosition;
    public int commentCount;
    public int shareCount;
    public String journalImgUrl;

    /**
     * Every argument is stored as given, in field order. Nothing is checked or defaulted here, so
     * any -10086 marker must come from the caller.
     */
    public BookPage(int id, int seriesId, String title, String summary, int webOrder,
                    int serviceType, int serviceId, int type, int itemType, int extend,
                    String url, String imageUrl, boolean isPraised, String webFrom, int upCount,
                    long startTime, String startTimeStr, long endTime, String endTimeStr,
                    int showTitle, int showPraise, int showComment, int showShare,
                    int imagePosition, int commentCount, int shareCount, String journalImgUrl) {
        this.id = id;
        this.seriesId = seriesId;
        this.title = title;
        this.summary = summary;
        this.webOrder = webOrder;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.type = type;
        this.itemType = itemType;
        this.extend = extend;
        this.url = url;
        this.imageUrl = imageUrl;
        this.isPraised = isPraised;
        this.webFrom = webFrom;
        this.upCount = upCount;
        this.startTime = startTime;
        this.startTimeStr = startTimeStr;
        this.endTime = endTime;
        this.endTimeStr = endTimeStr;
        this.showTitle = showTitle;
        this.showPraise = showPraise;
        this.showComment = showComment;
        this.showShare = showShare;
        this.imagePosition = imagePosition;
        this.commentCount = commentCount;
        this.shareCount = shareCount;
        this.journalImgUrl = journalImgUrl;
    }
}
