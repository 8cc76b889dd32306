/*
 * Resolves one downloadable media stream for a play-auth credential and reports it through
 * AuthDownloadListener. start() parses the credential, then startDownload() runs a DownloadSession
 * whose success callback stores the session's media info and data source in fields before
 * dispatchResult() asks buildTask() for the first track that matches the credential's format,
 * encryption flag and quality. A match becomes a DownloadTask whose AliyunDownloadMediaInfo is
 * also written to disk through DownloadStorage. No match, or no tracks at all, is reported as a
 * no-match error.
 */
package com.aliyun.vodplayer.download;

import android.content.Context;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.core.MediaDataSource;
import com.aliyun.vodplayer.core.download.model.DownloadTask;
import com.aliyun.vodplayer.core.request.DownloadSession;
import com.aliyun.vodplayer.auth.PlayAuthInfo;
import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class AuthDownloadTask {

    /**
     * Receives the outcome of start(); onFail's third string is the request id or session message,
     * or an empty string when the credential cannot be parsed.
     */
    public static interface AuthDownloadListener {
        /**
         * 下载信息获取成功
         */
        public void onSuccess(DownloadTask downloadTask);

        /**
         * 下载不成功
         */
        public void onFail(int errorCode, String errorMsg, String msg);
    }

    /**
     * Only the application context is kept, weakly, so get() can return null once it has been
     * collected.
     */
    private WeakReference<Context> contextRef;

    private AuthDownloadListener listener;

    private AliyunPlayAuth playAuth;

    /**
     * Null until the session succeeds; buildTask reads it, so it must be set first.
     */
    private com.aliyun.vodplayer.core.MediaDataSource source;

    private AliyunMediaInfo mediaInfo;

    /**
     * Passed to getTrackList to decide which tracks are offered for matching.
     */
    private MediaDataSource.EncryptionMode encryptionType;

    public AuthDownloadTask(Context context, AliyunPlayAuth playAuth, MediaDataSource.EncryptionMode encryptionType) {
        // getApplicationContext is called here, so the context passed in must be non-null.
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.playAuth = playAuth;
        this.encryptionType = encryptionType;
    }

    public void setListener(AuthDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Runs inside the session success callback, after source and mediaInfo have been assigned; a
     * null task becomes a no-match failure carrying the session's request id.
     */
    private void dispatchResult(String requestId) {

        DownloadTask downloadTask = buildTask();

        if (downloadTask == null) {
            listener.onFail(AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getCode(),
                AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getDescription(contextRef.get()), requestId);
        } else {
            listener.onSuccess(downloadTask);
        }
    }

    private void startDownload() {
        // A new session is created on each call, from the current context and the stored
        // credential.
        final DownloadSession session = DownloadSession.create(contextRef.get(), playAuth);

        session.setFlowCallback(new DownloadSession.FlowCallback() {
            @Override
            public void onFail(int errorCode, String errorMsg, String msg) {
                if (listener != null) {
                    listener.onFail(errorCode, errorMsg, msg);
                }
            }

            @Override
            public void onSuccess(String requestId) {
                // Both fields are assigned before dispatchResult, because buildTask reads them.
                mediaInfo = session.getMediaInfo();
                source = session.getDataSource();
                dispatchResult(requestId);
            }
        });
        // The check is turned off before start(); VidDownloadTask does not call this setter.
        session.setCheckEnabled(false);
        session.start();
    }

    /**
     * Returns the task for the first matching track, or null when the list is null or empty or
     * when no track matches.
     */
    private DownloadTask buildTask() {
        List<MediaTrack> trackList = source.getTrackList(encryptionType);
        if (trackList == null || trackList.isEmpty()) {
            return null;
        }
        MediaTrack track = null;
        Iterator<MediaTrack> iterator = trackList.iterator();
        // A track matches only when its format and quality equal the credential's and its
        // encrypted flag equals (getIsEncripted() == 1); for example, a credential value of 0
        // matches only unencrypted tracks.
        while (iterator.hasNext()) {
            track = iterator.next();
            // 找匹配的媒体流
            if (track.getFormat().equals(playAuth.getFormat()) && track.isEncrypted() == (playAuth.getIsEncripted() == 1)
                    && track.getQuality().equals(playAuth.getQuality())) {
                String uuid = track.getUuid();
                String trackId = track.getTrackId();
                String vid = source.getVid();
                // The key is derived from the vid, uuid and track id, while the circle count is
                // given an empty third argument.
                String downloadKey = TBMPlayer.getKey(vid, uuid, trackId);
                int cynum = TBMPlayer.getCircleCount(vid, uuid, "");

                DownloadTask task = new DownloadTask();
                task.setCircleCount(cynum);
                task.setKey(downloadKey);

                String url = track.getUrl();
                task.setUrl(url);
                AliyunDownloadMediaInfo downloadMediaInfo = new AliyunDownloadMediaInfo();
                downloadMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
                downloadMediaInfo.setProgress(0);
                // Quality is derived from the whole track by MediaDataSource.getQuality, not
                // copied from track.getQuality().
                downloadMediaInfo.setQuality(com.aliyun.vodplayer.core.MediaDataSource.getQuality(track));
                downloadMediaInfo.setFormat(track.getFormat());
                downloadMediaInfo.setDuration(track.getDuration());
                downloadMediaInfo.setSize(track.getSize());
                downloadMediaInfo.setEncripted(track.isEncrypted() ? 1 : 0);

                downloadMediaInfo.setCoverUrl(mediaInfo.getPostUrl());
                downloadMediaInfo.setTitle(mediaInfo.getTitle());
                downloadMediaInfo.setVid(mediaInfo.getVideoId());
                // Vid, quality and format are set first because buildSavePath reads all three.
                downloadMediaInfo.setSavePath(DownloadStorage.buildSavePath(downloadMediaInfo,contextRef.get()));

                // The media info is written to disk before the task is returned, even if no
                // download is ever started.
                DownloadStorage.saveMediaInfo(downloadMediaInfo,contextRef.get());

                task.setMediaInfo(downloadMediaInfo);
                return task;
            }
        }
        return null;
    }

    /**
     * 启动下载，首先认证，然后请求媒体信息
     */
    public void start() {
        // An unparsable credential fails at once with an empty request id, and no session is
        // created.
        PlayAuthInfo authInfo = PlayAuthInfo.parsePlayAuth(playAuth);
        if (authInfo == null) {
            Context context = contextRef.get();
            if (listener != null) {
                listener.onFail(AliyunErrorCode.ALIVC_ERROR_PLAYAUTH_PARSE_FAILED.getCode(),
                    AliyunErrorCode.ALIVC_ERROR_PLAYAUTH_PARSE_FAILED.getDescription(context), "");
            }
            return;
        }

        startDownload();
    }
}
