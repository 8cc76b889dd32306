/*
 * Holds one link area of a PDF page as a read-only record. There are two ways to build one: the
 * full constructor sets every field, and the short one sets only the page and the shown value. The
 * getters only return fields.
 */
package com.bravano.vvportal.viewer.pdf.data.entity;

import java.io.Serializable;

/**
 * A link area on a PDF page, from the book's link.txt and the book_link table. Positions are
 * fractions of the page scaled by 1,000,000.
 */
public class PageLink implements Serializable {
    private int id;
    private int bookId;
    private int page;
    /**
     * A posW of 500,000 covers half the page width; on a page drawn 1,200 pixels wide that is 600
     * pixels.
     */
    private int posX;
    private int posY;
    private int posW;
    private int posH;
    private int imageShowIcon;
    private int showType;
    private int eventType;
    private String showValue;
    private String eventValue;
    private String showFontColor;
    private int showFontSize;
    private String eventFontColor;
    private int eventFontSize;
    private int audioOrder;

    /**
     * The arguments follow the order the fields are declared in. The last one is the audio order.
     */
    public PageLink(int id, int bookId, int page, int posX, int posY, int posW, int posH,
                    int imageShowIcon, int showType, int eventType, String showValue,
                    String eventValue, String showFontColor, int showFontSize,
                    String eventFontColor, int eventFontSize, int audioOrder) {
        this.id = id;
        this.bookId = bookId;
        this.page = page;
        this.posX = posX;
        this.posY = posY;
        this.posW = posW;
        this.posH = posH;
        this.imageShowIcon = imageShowIcon;
        this.showType = showType;
        this.eventType = eventType;
        this.showValue = showValue;
        this.eventValue = eventValue;
        this.showFontColor = showFontColor;
        this.showFontSize = showFontSize;
        this.eventFontColor = eventFontColor;
        this.eventFontSize = eventFontSize;
        this.audioOrder = audioOrder;
    }

    // A link reduced to its page and the media id it shows.
    public PageLink(int page, String showValue) {
        // Every other field keeps its Java default, so on this form the ids, positions, types and
        // font sizes read 0 and the colors and event value read null.
        this.page = page;
        this.showValue = showValue;
    }

    public int getId() {
        return id;
    }

    public int getBookId() {
        return bookId;
    }

    public int getPage() {
        return page;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosW() {
        return posW;
    }

    public int getPosH() {
        return posH;
    }

    public int getImageShowIcon() {
        return imageShowIcon;
    }

    public int getShowType() {
        return showType;
    }

    public int getEventType() {
        return eventType;
    }

    public String getShowValue() {
        return showValue;
    }

    public String getEventValue() {
        return eventValue;
    }

    public String getShowFontColor() {
        return showFontColor;
    }

    public int getShowFontSize() {
        return showFontSize;
    }

    public String getEventFontColor() {
        return eventFontColor;
    }

    public int getEventFontSize() {
        return eventFontSize;
    }

    public int getAudioOrder() {
        return audioOrder;
    }
}
