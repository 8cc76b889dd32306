package com.aliyun.vodplayer.core.request.playauth;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.utils.BaseRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun player's play-auth request (com.aliyun.vodplayer.core.request.playauth.
 * PlayAuthRequest): trades STS credentials for a video's play-auth token (VOD GetVideoPlayAuth);
 * the token string is the result.
 */
public class PlayAuthRequest extends BaseRequest {
    // STS sources name no region; the VOD service's default one is asked.
    public static final String REGION = "cn-shanghai";

    private final String vid;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public PlayAuthRequest(Context context, String vid, String accessKeyId, String accessKeySecret,
                           String securityToken, OnRequestListener listener) {
        super(context, listener);
        this.vid = vid;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    @Override
    public void runInBackground() {
        Map<String, String> query = new HashMap<>();
        query.put("Action", "GetVideoPlayAuth");
        query.put("VideoId", vid);
        if (!TextUtils.isEmpty(securityToken)) query.put("SecurityToken", securityToken);
        JSONObject o = callVod(REGION, accessKeyId, accessKeySecret, query);
        if (o == null) return;
        String playAuth = o.optString("PlayAuth");
        if (TextUtils.isEmpty(playAuth)) {
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(context), o.optString("RequestId"));
        } else {
            sendSuccessResult(playAuth, o.optString("RequestId"));
        }
    }
}
