package com.bravano.vvportal.epubx.event;

/**
 * How far a file download has got, in percent.
 */
public class DownloadProgressEvent {
    public final int fileType;
    /**
     * A float, so a value like 42.5 passes through unrounded.
     */
    public final float percent;

    public DownloadProgressEvent(int fileType, float percent) {
        this.fileType = fileType;
        this.percent = percent;
    }
}
