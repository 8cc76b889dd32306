package com.aliyun.vodplayer.download;

/**
 * Stand-in for what the Aliyun downloader's storage check reads of a download
 * (com.aliyun.vodplayer.download.DownloadSizeEstimate): its size in bytes and how far it got, in
 * percent.
 */
public interface DownloadSizeEstimate {
    int getProgress();

    long getSize();
}
