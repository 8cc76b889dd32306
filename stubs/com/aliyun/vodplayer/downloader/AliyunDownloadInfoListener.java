package com.aliyun.vodplayer.downloader;

import java.util.List;

/**
 * Stand-in for the Aliyun downloader's callbacks (com.aliyun.vodplayer.downloader.
 * AliyunDownloadInfoListener).
 */
public interface AliyunDownloadInfoListener {
    // The streams a prepared video can be downloaded as.
    void onPrepared(List<AliyunDownloadMediaInfo> list);

    void onStart(AliyunDownloadMediaInfo info);

    // percent 0..100
    void onProgress(AliyunDownloadMediaInfo info, int percent);

    void onStop(AliyunDownloadMediaInfo info);

    void onCompletion(AliyunDownloadMediaInfo info);

    void onError(AliyunDownloadMediaInfo info, int code, String msg, String requestId);

    void onWait(AliyunDownloadMediaInfo info);

    void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index);
}
