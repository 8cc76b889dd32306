package com.bravano.vvportal.epubx.event;

/**
 * A file download's state: 1 started, 2 failed, 3 done; progress in percent (-1 on failure).
 */
public class DownloadStateEvent {
    public final int fileType;
    public final int state;
    /**
     * A whole percent, unlike DownloadProgressEvent's float. It is -1 when the state is failed.
     */
    public final int progress;

    public DownloadStateEvent(int fileType, int state, int progress) {
        this.fileType = fileType;
        this.state = state;
        this.progress = progress;
    }
}
