/*
 * Holds the reader's chapter styling as two sets of values: the ones given to the constructor,
 * kept in final fields, and the current ones that the getters return and the setters change. The
 * constructor stores the initial values and then calls reset() to copy them into the current
 * fields, so both sets start out equal. reset() can later undo any setter changes. Night mode sits
 * outside this pair: the constructor sets it once and reset() leaves it alone.
 */
package com.bravano.vvportal.epubx.activity.page;

import java.io.Serializable;

/**
 * How the reader's chapter pages are styled: font size and scale, font family, night colours, line
 * height and paragraph spacing (in px; 0 keeps the book's own). reset() goes back to the values it
 * was made with.
 */
public class ReaderCallback implements Serializable {
    /**
     * The values reset() restores; being final, no setter call can change them.
     */
    private final int initialFontSize;
    private final float initialFontScale;
    private final String initialFontFamily;
    private final float initialLineHeight;
    private final float initialParagraphSpacing;

    private int fontSize;
    private float fontScale;
    private String fontFamily;
    private boolean nightMode;
    private float lineHeight;
    private float paragraphSpacing;

    /**
     * Only the five initial fields and nightMode are assigned here; the current values come from
     * the reset() call at the end.
     */
    public ReaderCallback(int fontSize, float fontScale, String fontFamily, boolean nightMode, float lineHeight, float paragraphSpacing) {
        this.initialFontSize = fontSize;
        this.initialFontScale = fontScale;
        this.initialFontFamily = fontFamily;
        this.initialLineHeight = lineHeight;
        this.initialParagraphSpacing = paragraphSpacing;
        this.nightMode = nightMode;
        reset();
    }

    /**
     * Restores five of the six values. fontScale has no setter, so it always equals its initial
     * value; nightMode is not touched.
     */
    public void reset() {
        fontSize = initialFontSize;
        fontScale = initialFontScale;
        fontFamily = initialFontFamily;
        lineHeight = initialLineHeight;
        paragraphSpacing = initialParagraphSpacing;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public float getFontScale() {
        return fontScale;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public float getParagraphSpacing() {
        return paragraphSpacing;
    }

    public void setParagraphSpacing(float paragraphSpacing) {
        this.paragraphSpacing = paragraphSpacing;
    }
}
