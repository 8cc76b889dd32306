package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.media.AliyunVidSts;

/**
 * Stand-in for the Aliyun downloader's credential callback (com.aliyun.vodplayer.downloader.
 * AliyunRefreshStsCallback): fresh STS credentials for a stream about to be downloaded, or null.
 */
public interface AliyunRefreshStsCallback {
    AliyunVidSts refreshSts(String vid, String quality, String format, String title, boolean encript);
}
