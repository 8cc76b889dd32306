package com.aliyun.vodplayer.core.download.request;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.core.download.model.DownloadModeResponse;
import com.aliyun.vodplayer.utils.BaseRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun downloader's download-mode request (com.aliyun.vodplayer.core.download.
 * request.DownloadModeRequest): asks the VOD service whether and how a video may be downloaded;
 * the result is a DownloadModeResponse.
 */
public class DownloadModeRequest extends BaseRequest {
    private final String authInfo;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String region;
    private final String securityToken;
    private final String videoId;

    public DownloadModeRequest(Context context, String authInfo, String accessKeyId, String accessKeySecret,
                               String region, String securityToken, String videoId, OnRequestListener listener) {
        super(context, listener);
        this.authInfo = authInfo;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.region = region;
        this.securityToken = securityToken;
        this.videoId = videoId;
    }

    @Override
    public void runInBackground() {
        Map<String, String> query = new HashMap<>();
        query.put("Action", "GetDownloadMode");
        query.put("VideoId", videoId);
        if (!TextUtils.isEmpty(authInfo)) query.put("AuthInfo", authInfo);
        if (!TextUtils.isEmpty(securityToken)) query.put("SecurityToken", securityToken);
        JSONObject o = callVod(region, accessKeyId, accessKeySecret, query);
        if (o == null) return;
        DownloadModeResponse response = DownloadModeResponse.fromJson(o);
        if (response.getDownloadMode() == null) {
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(context), o.optString("RequestId"));
        } else {
            sendSuccessResult(response, o.optString("RequestId"));
        }
    }
}
