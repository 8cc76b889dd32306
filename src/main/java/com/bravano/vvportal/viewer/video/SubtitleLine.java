package com.bravano.vvportal.viewer.video;

/**
 * One subtitle entry: shown from start to end, both in ms.
 */
public class SubtitleLine {
    public final int index;
    public final int start;
    public final int end;
    public final String text;

    /**
     * An int of ms reaches about 24.8 days (2^31 - 1 ms).
     */
    public SubtitleLine(int index, int start, int end, String text) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
