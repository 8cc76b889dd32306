/*
 * Turns STS credentials into a download. start() sends a PlayAuthRequest using the vid, key id,
 * key secret and security token. On success, the returned play-auth string is combined with the
 * vid, quality, title and force-quality flag of the AliyunVidSts into an AliyunPlayAuth, which is
 * handed to a VidDownloadTask. That task's results and the request's own failures are passed on to
 * this task's DownloadListener.
 */
package com.aliyun.vodplayer.download;

import android.content.Context;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.core.request.playauth.PlayAuthRequest;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.lang.ref.WeakReference;
import java.util.List;

public class StsDownloadTask {

    private static final String TAG = StsDownloadTask.class.getSimpleName();

    private WeakReference<Context> contextRef;

    private DownloadListener listener;

    /**
     * Created only after the play-auth request succeeds; each success replaces the previous
     * instance.
     */
    private VidDownloadTask downloadTask;

    private AliyunVidSts vidSts;

    public StsDownloadTask(Context context, AliyunVidSts vidSts) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.vidSts = vidSts;
    }


    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the credential locally and starts the VidDownloadTask; no further network request is
     * made here.
     */
    private void requestPlayAuth(String playAuthString) {
        AliyunPlayAuth.AliyunPlayAuthBuilder authBuilder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
        authBuilder.setForceQuality(vidSts.isForceQuality());
        authBuilder.setPlayAuth(playAuthString);
        authBuilder.setQuality(vidSts.getQuality());
        authBuilder.setVid(vidSts.getVid());
        authBuilder.setTitle(vidSts.getTitle());

        final AliyunPlayAuth playAuth = authBuilder.build();
        // Receives the context from contextRef, which is already the application context.
        downloadTask = new VidDownloadTask(contextRef.get(), playAuth);

        // Forwards both outcomes unchanged; the null checks mean a listener set late, or never,
        // just drops results.
        downloadTask.setListener(new DownloadListener() {
            @Override
            public void onSuccess(List<AliyunDownloadMediaInfo> list) {
                VcPlayerLog.d(TAG, "authFlow onSuccess:  ");
                if (listener != null) {
                    listener.onSuccess(list);
                }
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                VcPlayerLog.d(TAG, "authFlow onFail: code = " + code);
                if (listener != null) {
                    listener.onFail(code, msg, requestId);
                }
            }
        });

        downloadTask.start();
    }

    /**
     * Asynchronous: results arrive later through the listener, never as a return value.
     */
    public void start() {


        PlayAuthRequest request = new PlayAuthRequest(contextRef.get(),
                vidSts.getVid(), vidSts.getAcId(), vidSts.getAkSceret(), vidSts.getSecurityToken(),
                new BaseRequest.OnRequestListener() {
                    // Not an interface override; it is reached only through onSuccess below.
                    public void onPlayAuth(String playAuth, String requestId) {
                        VcPlayerLog.d(TAG, "GetPlayAuthRequest success");
                        requestPlayAuth(playAuth);
                    }

                    @Override
                    public void onFail(int i, String s, String s1) {
                        VcPlayerLog.d(TAG, "GetPlayAuthRequest onFail: code = " + i);
                        if (listener != null) {
                            listener.onFail(i, s, s1);
                        }
                    }

                    @Override
                    public void onSuccess(Object data, String requestId) {
                        // The success payload is cast to String, so the request must deliver the
                        // play-auth string as data.
                        onPlayAuth((String) data, requestId);

                    }
                });
        // The request is told to run in a thread before get() sends it.
        request.setRuninThread(true);
        request.get();

    }
}
