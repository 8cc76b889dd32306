package com.aliyun.vodplayer.download;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

import java.util.List;

/**
 * Stand-in for the Aliyun downloader's prepare callback (com.aliyun.vodplayer.download.
 * DownloadListener): the streams a video can be downloaded as, or why there are none.
 */
public interface DownloadListener {
    void onSuccess(List<AliyunDownloadMediaInfo> list);

    void onFail(int code, String msg, String requestId);
}
