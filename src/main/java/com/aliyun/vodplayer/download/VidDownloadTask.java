/*
 * Resolves every downloadable stream for a play-auth credential. start() parses the credential,
 * and requestDownloadMode() asks the service for the video's download mode. "off" ends with a
 * no-permission error. Any other mode is passed to TBMPlayer, and fetchPlayInfo() then runs a
 * DownloadSession. When the session succeeds, it stores the session's media info and data source,
 * and dispatchResult() builds one task per track. Each record is written to disk, and only the
 * list of AliyunDownloadMediaInfo objects, not the tasks, is passed to the listener.
 */
package com.aliyun.vodplayer.download;

import android.content.Context;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.TBMPlayer;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.core.MediaDataSource;
import com.aliyun.vodplayer.core.download.model.DownloadModeResponse;
import com.aliyun.vodplayer.core.download.model.DownloadTask;
import com.aliyun.vodplayer.core.download.request.DownloadModeRequest;
import com.aliyun.vodplayer.core.request.DownloadSession;
import com.aliyun.vodplayer.auth.PlayAuthInfo;
import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VidDownloadTask {

    private WeakReference<Context> contextRef;

    private AliyunPlayAuth playAuth;

    private DownloadListener listener;

    /**
     * Null until the session succeeds; buildTaskList reads it.
     */
    private MediaDataSource source;

    private AliyunMediaInfo mediaInfo;

    /**
     * Stays null unless the mode is "on-encryption" or "on-normal", and that value is then passed
     * to getTrackList.
     */
    private MediaDataSource.EncryptionMode encryptionType;

    /**
     * Holds the last mode returned by the service; it is assigned before it is checked.
     */
    private String downloadMode = null;

    public VidDownloadTask(Context context, AliyunPlayAuth playAuth) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.playAuth = playAuth;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    private void requestDownloadMode(final PlayAuthInfo authInfo) {

            // Credentials come from the parsed auth, while the video id comes from the original
            // AliyunPlayAuth.
            new DownloadModeRequest(contextRef.get(), authInfo.getAuthInfo(), authInfo.getAccessKeyId(), authInfo.getAccessKeySecret(),
                    authInfo.getRegion(), authInfo.getSecurityToken(), playAuth.getVideoId(),
                    new BaseRequest.OnRequestListener() {
                        // Helper reached only through onSuccess; it decides whether the flow
                        // continues to the session.
                        public void onDownloadMode(DownloadModeResponse response, String requestId) {
                            downloadMode = response.getDownloadMode();
                            VcPlayerLog.d("downloadMode", " downloadMode = " + downloadMode);
                            // "off" reports the request id with a no-permission error and stops
                            // before any session is created.
                            if (downloadMode.equals("off")) {
                                if (listener != null) {
                                    Context context = contextRef.get();
                                    listener.onFail(AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_PERMISSION.getCode(),
                                            AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_PERMISSION.getDescription(context),
                                            requestId);
                                }
                                return;
                            }else {
                                // Both listed modes select EncryptionNormal; any other non-"off"
                                // value leaves the type unchanged but still continues.
                                if(downloadMode.equals("on-encryption") ||
                                        downloadMode.equals("on-normal")){
                                    encryptionType = MediaDataSource.EncryptionMode.EncryptionNormal;
                                }
                                // The mode is given to the native player before play info is
                                // fetched.
                                TBMPlayer.setDownloadMode(downloadMode);
                                fetchPlayInfo();
                            }
                        }

                        @Override
                        public void onSuccess(Object data, String requestId) {
                            onDownloadMode((DownloadModeResponse) data, requestId);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, String requestID) {
                            if (listener != null) {
                                listener.onFail(errorCode, errorMsg, requestID);
                            }
                        }
                    }).get();
    }

    /**
     * Media infos are collected from the tasks, skipping null ones; an empty result, including a
     * null task list, becomes a no-match failure with the session's request id.
     */
    private void dispatchResult(String requestId) {
        List<DownloadTask> taskList = buildTaskList();

        List<AliyunDownloadMediaInfo> medialist = new ArrayList<>();

        if(taskList != null && !taskList.isEmpty()) {

            for (DownloadTask task : taskList) {
                AliyunDownloadMediaInfo mediaInfo = task.getMediaInfo();

                if(mediaInfo != null){
                    medialist.add(mediaInfo);
                }

            }

        }

        if (medialist.isEmpty()) {
            listener.onFail(AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getDescription(contextRef.get()), requestId);
        } else {
            listener.onSuccess(medialist);
        }

    }

    private void fetchPlayInfo() {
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
                // Both fields are set before dispatchResult, which builds from them.
                mediaInfo = session.getMediaInfo();
                source = session.getDataSource();
                dispatchResult(requestId);
            }
        });
        session.start();
    }

    /**
     * Unlike AuthDownloadTask, every track gets a task with no filtering by format or quality;
     * null is returned when there are no tracks.
     */
    private List<DownloadTask> buildTaskList() {

        List<MediaTrack> trackList = source.getTrackList(encryptionType);

        if (trackList == null || trackList.isEmpty()) {
            return null;
        }

        List<DownloadTask> taskList = new ArrayList<>();

        for (MediaTrack track : trackList)
        {
            String uuid = track.getUuid();
            String trackId = track.getTrackId();
            String vid = source.getVid();
            String downloadKey = TBMPlayer.getKey(vid, uuid, trackId);
            // The circle count uses an empty third argument, whereas the key uses the track id.
            int cynum = TBMPlayer.getCircleCount(vid, uuid, "");

            DownloadTask task = new DownloadTask();
            task.setCircleCount(cynum);
            task.setKey(downloadKey);

            String url = track.getUrl();
            task.setUrl(url);

            AliyunDownloadMediaInfo downloadMediaInfo = new AliyunDownloadMediaInfo();


            downloadMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
            downloadMediaInfo.setProgress(0);
            downloadMediaInfo.setQuality(com.aliyun.vodplayer.core.MediaDataSource.getQuality(track));
            downloadMediaInfo.setFormat(track.getFormat());
            downloadMediaInfo.setDuration(track.getDuration());
            downloadMediaInfo.setSize(track.getSize());
            downloadMediaInfo.setEncripted(track.isEncrypted() ? 1 : 0);

            downloadMediaInfo.setCoverUrl(mediaInfo.getPostUrl());
            downloadMediaInfo.setTitle(mediaInfo.getTitle());
            downloadMediaInfo.setVid(mediaInfo.getVideoId());
            // The path is built only after vid, quality and format are set, because buildSavePath
            // reads them.
            downloadMediaInfo.setSavePath(DownloadStorage.buildSavePath(downloadMediaInfo,contextRef.get()));
            VcPlayerLog.d("aa","downloadNetFlow ..title = " + downloadMediaInfo.getTitle());
            // Each record is saved as it is built, before the listener hears of any of them.
            DownloadStorage.saveMediaInfo(downloadMediaInfo,contextRef.get());

            task.setMediaInfo(downloadMediaInfo);
            taskList.add(task);

        }

        return taskList;
    }


    public void start() {
        // An unparsable credential fails at once with an empty request id; otherwise the
        // download-mode request starts the chain.
        final PlayAuthInfo authInfo = PlayAuthInfo.parsePlayAuth(playAuth);
        if (authInfo == null) {
            if (listener != null) {
                Context context = contextRef.get();
                listener.onFail(AliyunErrorCode.ALIVC_ERROR_PLAYAUTH_PARSE_FAILED.getCode(),
                        AliyunErrorCode.ALIVC_ERROR_PLAYAUTH_PARSE_FAILED.getDescription(context), "");
            }
            return;
        }

        requestDownloadMode(authInfo);


    }
}
