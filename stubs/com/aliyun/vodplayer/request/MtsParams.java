package com.aliyun.vodplayer.request;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun player's MTS play-info call fields (com.aliyun.vodplayer.request.
 * MtsParams): the media transcoding service's PlayInfo query for a media, signed with STS
 * credentials; empty values are left out.
 */
public class MtsParams {
    private final Map<String, String> query = new HashMap<>();

    public MtsParams(String videoId, String sourceId, String securityToken, String format, String encryptType, String ciphertext) {
        query.put("Action", "PlayInfo");
        put("MediaId", videoId);
        put("SourceId", sourceId);
        put("SecurityToken", securityToken);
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
