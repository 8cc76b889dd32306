package com.aliyun.vodplayer.core.flow.mts;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.vodplayer.core.MediaDataSource;
import com.aliyun.vodplayer.core.data.remote.model.PlayInfoResult;
import com.aliyun.vodplayer.core.request.DownloadSession;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.request.MtsPlayInfoRequest;
import com.aliyun.vodplayer.utils.BaseRequest;

/**
 * Stand-in for the Aliyun player's MTS flow (com.aliyun.vodplayer.core.flow.mts.MtsFlow): gets the
 * play info of a media transcoding service source through the tree's MtsPlayInfoRequest.
 */
public class MtsFlow extends DownloadSession {
    private final AliyunVidSource source;

    public MtsFlow(Context context, AliyunVidSource source) {
        super(context, null, null);
        this.source = source;
    }

    @Override
    protected boolean hasSource() {
        return source != null && !TextUtils.isEmpty(source.getVid());
    }

    @Override
    protected void fetch() {
        new MtsPlayInfoRequest(context, source.getDomainRegion(), source.getVid(), null,
                source.getAcId(), source.getAkSceret(), source.getStsToken(), null, null, null,
                new BaseRequest.OnRequestListener() {
                    @Override
                    public void onSuccess(Object data, String requestId) {
                        PlayInfoResult result = (PlayInfoResult) data;
                        succeed(result.mediaInfo, new MediaDataSource(source.getVid(), result.tracks, result.playInfoList),
                                source.getQuality(), requestId);
                    }

                    @Override
                    public void onFail(int code, String msg, String requestId) {
                        fail(code, msg, requestId);
                    }
                }).get();
    }
}
