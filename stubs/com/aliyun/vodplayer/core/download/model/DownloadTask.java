package com.aliyun.vodplayer.core.download.model;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

/**
 * Stand-in for one download job of the Aliyun downloader (com.aliyun.vodplayer.core.download.
 * model.DownloadTask): the stream's URL, its key and round count, and its record.
 */
public class DownloadTask {
    private String url;
    private String key;
    private int circleCount;
    private AliyunDownloadMediaInfo mediaInfo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCircleCount() {
        return circleCount;
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
    }

    public AliyunDownloadMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(AliyunDownloadMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
