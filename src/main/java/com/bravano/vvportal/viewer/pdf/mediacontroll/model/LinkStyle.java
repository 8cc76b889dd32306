package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.io.Serializable;

/**
 * How a book draws the links of one type, from the book's linkSetting.txt and the
 * book_link_setting table. Colors are hex without "#"; alphas are percentages from 0 to 100.
 */
public class LinkStyle implements Serializable {
    private int bookId;
    private int type;
    // 1 shows the colored mask over the link.
    private int showMode;
    /**
     * Hex without "#": add it before passing the value to Color.parseColor.
     */
    private String strokeColor;
    private String fillColor;
    /**
     * A percentage: 50 is 127 on a 0 to 255 scale with integer division (50 * 255 / 100).
     */
    private int strokeAlpha;
    private int fillAlpha;
    private int blinkCount;

    /**
     * Values are stored as given; alphas are not clamped to 0 to 100.
     */
    public LinkStyle(int bookId, int type, int showMode, String strokeColor, String fillColor,
                     int strokeAlpha, int fillAlpha, int blinkCount) {
        this.bookId = bookId;
        this.type = type;
        this.showMode = showMode;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.strokeAlpha = strokeAlpha;
        this.fillAlpha = fillAlpha;
        this.blinkCount = blinkCount;
    }

    public int getBookId() {
        return bookId;
    }

    public int getType() {
        return type;
    }

    public int getShowMode() {
        return showMode;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public int getBlinkCount() {
        return blinkCount;
    }
}
