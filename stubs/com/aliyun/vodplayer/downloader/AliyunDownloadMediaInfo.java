package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.download.DownloadSizeEstimate;

/**
 * Stand-in for the Aliyun downloader's download record (com.aliyun.vodplayer.downloader.
 * AliyunDownloadMediaInfo): one stream of a video, where it is saved and how far it got.
 */
public class AliyunDownloadMediaInfo implements DownloadSizeEstimate {

    public enum Status {
        Idle, Prepare, Wait, Start, Stop, Complete, Error
    }

    private String vid;
    private String title;
    private String coverUrl;
    private String quality;
    private String format;
    private long size;
    private long duration;
    private int encripted;
    private String savePath;
    private volatile int progress;
    private volatile Status status = Status.Idle;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    // 1 for an encrypted stream, else 0.
    public int getEncripted() {
        return encripted;
    }

    public void setEncripted(int encripted) {
        this.encripted = encripted;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
