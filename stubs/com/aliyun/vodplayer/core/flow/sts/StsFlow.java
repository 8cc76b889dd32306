package com.aliyun.vodplayer.core.flow.sts;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.vodplayer.core.request.DownloadSession;
import com.aliyun.vodplayer.core.request.playauth.PlayAuthRequest;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.utils.BaseRequest;

/**
 * Stand-in for the Aliyun player's STS flow (com.aliyun.vodplayer.core.flow.sts.StsFlow): trades
 * the STS credentials for a play auth, then gets the play info as a play-auth source does.
 */
public class StsFlow extends DownloadSession {
    private final AliyunVidSts vidSts;

    public StsFlow(Context context, AliyunVidSts vidSts) {
        super(context, null, null);
        this.vidSts = vidSts;
    }

    @Override
    protected boolean hasSource() {
        return vidSts != null && !TextUtils.isEmpty(vidSts.getVid());
    }

    @Override
    protected void fetch() {
        new PlayAuthRequest(context, vidSts.getVid(), vidSts.getAcId(), vidSts.getAkSceret(), vidSts.getSecurityToken(),
                new BaseRequest.OnRequestListener() {
                    @Override
                    public void onSuccess(Object data, String requestId) {
                        AliyunPlayAuth.AliyunPlayAuthBuilder builder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
                        builder.setPlayAuth((String) data);
                        builder.setVid(vidSts.getVid());
                        builder.setTitle(vidSts.getTitle());
                        builder.setQuality(vidSts.getQuality());
                        builder.setForceQuality(vidSts.isForceQuality());
                        fetchPlayInfo(builder.build());
                    }

                    @Override
                    public void onFail(int code, String msg, String requestId) {
                        fail(code, msg, requestId);
                    }
                }).get();
    }
}
