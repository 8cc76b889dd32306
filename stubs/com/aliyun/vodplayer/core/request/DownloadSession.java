package com.aliyun.vodplayer.core.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.auth.PlayAuthInfo;
import com.aliyun.vodplayer.core.MediaDataSource;
import com.aliyun.vodplayer.core.data.local.model.LocalSourceResult;
import com.aliyun.vodplayer.core.data.remote.model.PlayInfoResult;
import com.aliyun.vodplayer.core.flow.mts.MtsFlow;
import com.aliyun.vodplayer.core.flow.sts.StsFlow;
import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;
import com.aliyun.vodplayer.localsource.LocalSourceRequest;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.request.PlayInfoRequest;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for the Aliyun player's source flow (com.aliyun.vodplayer.core.request.DownloadSession,
 * which the player and the downloader share): from a source it gets the video's info and streams,
 * a local source through the tree's LocalSourceRequest, a play auth through its PlayInfoRequest,
 * STS credentials through StsFlow and an MTS source through MtsFlow. The work runs on a thread of
 * its own; the outcome comes to the callback on the main thread.
 */
public class DownloadSession {

    public interface FlowCallback {
        void onFail(int code, String msg, String requestId);

        void onSuccess(String requestId);
    }

    // A local file has one stream, of the original quality.
    private static final String LOCAL_QUALITY = "OD";

    protected final Context context;
    private final AliyunLocalSource localSource;
    private final AliyunPlayAuth playAuth;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FlowCallback callback;
    // When set, a video without streams fails.
    private boolean checkEnabled = true;
    private AliyunMediaInfo mediaInfo;
    private MediaDataSource dataSource;
    private String targetQuality;

    protected DownloadSession(Context context, AliyunLocalSource localSource, AliyunPlayAuth playAuth) {
        this.context = context;
        this.localSource = localSource;
        this.playAuth = playAuth;
    }

    public static DownloadSession create(Context context, AliyunPlayAuth playAuth) {
        return new DownloadSession(context, null, playAuth);
    }

    public static DownloadSession create(Context context, AliyunLocalSource localSource) {
        return new DownloadSession(context, localSource, null);
    }

    public static DownloadSession create(Context context, AliyunVidSource vidSource) {
        return new MtsFlow(context, vidSource);
    }

    public static DownloadSession create(Context context, AliyunVidSts vidSts) {
        return new StsFlow(context, vidSts);
    }

    public static boolean hasSetSource(DownloadSession session) {
        return session != null && session.hasSource();
    }

    protected boolean hasSource() {
        return localSource != null ? !TextUtils.isEmpty(localSource.getSource())
                : playAuth != null && !TextUtils.isEmpty(playAuth.getPlayAuth());
    }

    public void setFlowCallback(FlowCallback callback) {
        this.callback = callback;
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "DownloadSession").start();
    }

    // Runs on the session's thread.
    protected void fetch() {
        if (localSource != null) {
            fetchLocal();
        } else {
            fetchPlayInfo(playAuth);
        }
    }

    private void fetchLocal() {
        new LocalSourceRequest(context, localSource, new BaseRequest.OnRequestListener() {
            @Override
            public void onSuccess(Object data, String requestId) {
                LocalSourceResult result = (LocalSourceResult) data;
                MediaTrack track = new MediaTrack(null, result.sourcePath, LOCAL_QUALITY, result.format,
                        new File(result.sourcePath).length(), result.duration);
                AliyunMediaInfo info = new AliyunMediaInfo();
                info.setTitle(result.title);
                info.setPostUrl(result.coverPath);
                info.setDuration(result.duration);
                info.setSize(LOCAL_QUALITY, track.getSize());
                succeed(info, new MediaDataSource(null, Collections.singletonList(track), null), LOCAL_QUALITY, requestId);
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                fail(code, msg, requestId);
            }
        }).get();
    }

    // The play info of the video the play auth names, from the VOD region the auth names.
    protected void fetchPlayInfo(final AliyunPlayAuth auth) {
        PlayAuthInfo authInfo = PlayAuthInfo.parsePlayAuth(auth);
        if (authInfo == null) {
            AliyunErrorCode code = AliyunErrorCode.ALIVC_ERROR_PLAYAUTH_PARSE_FAILED;
            fail(code.getCode(), code.getDescription(context), "");
            return;
        }
        final String videoId = !TextUtils.isEmpty(auth.getVideoId()) ? auth.getVideoId() : PlayAuthInfo.getVideoId(auth);
        new PlayInfoRequest(context, authInfo.getRegion(), videoId, authInfo.getAuthInfo(),
                authInfo.getAccessKeyId(), authInfo.getAccessKeySecret(), null, null, null,
                new BaseRequest.OnRequestListener() {
                    @Override
                    public void onSuccess(Object data, String requestId) {
                        PlayInfoResult result = (PlayInfoResult) data;
                        succeed(result.mediaInfo, new MediaDataSource(videoId, result.tracks, result.playInfoList),
                                auth.getQuality(), requestId);
                    }

                    @Override
                    public void onFail(int code, String msg, String requestId) {
                        fail(code, msg, requestId);
                    }
                }).get();
    }

    protected void succeed(AliyunMediaInfo info, MediaDataSource source, String quality, final String requestId) {
        if (checkEnabled && source.getTrackList(null).isEmpty()) {
            AliyunErrorCode code = AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE;
            fail(code.getCode(), code.getDescription(context), requestId);
            return;
        }
        mediaInfo = info;
        dataSource = source;
        targetQuality = quality;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(requestId);
            }
        });
    }

    protected void fail(final int code, final String msg, final String requestId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFail(code, msg, requestId);
            }
        });
    }

    public AliyunMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaDataSource getDataSource() {
        return dataSource;
    }

    // The quality the source asked for.
    public String getTargetQuality() {
        return targetQuality;
    }

    // True when the video comes only as HLS streams.
    public boolean isHls() {
        if (dataSource == null || dataSource.getTrackList(null).isEmpty()) return false;
        for (MediaTrack track : dataSource.getTrackList(null)) {
            if (!"m3u8".equalsIgnoreCase(track.getFormat())) return false;
        }
        return true;
    }
}
