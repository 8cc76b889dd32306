package com.aliyun.vodplayer.request;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun player's play-info call fields (com.aliyun.vodplayer.request.
 * PlayInfoParams): the VOD GetPlayInfo query for a video and the auth info of its play-auth
 * token; empty values are left out.
 */
public class PlayInfoParams {
    private final Map<String, String> query = new HashMap<>();

    public PlayInfoParams(String videoId, String authInfo, String format, String encryptType, String ciphertext) {
        query.put("Action", "GetPlayInfo");
        put("VideoId", videoId);
        put("AuthInfo", authInfo);
        put("Formats", format);
        put("EncryptType", encryptType);
        put("Rand", ciphertext);
    }

    private void put(String key, String value) {
        if (!TextUtils.isEmpty(value)) query.put(key, value);
    }

    public Map<String, String> toQuery() {
        return new HashMap<>(query);
    }
}
