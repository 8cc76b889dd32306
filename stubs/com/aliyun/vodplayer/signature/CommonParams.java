package com.aliyun.vodplayer.signature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Aliyun player's common request fields (com.aliyun.vodplayer.signature.
 * CommonParams): the parameters every signed call to an Aliyun service carries. Version is the
 * media transcoding service's; VOD calls put their own.
 */
public class CommonParams {
    private final String accessKeyId;

    public CommonParams(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
    }

    // A new map on each call, with a fresh nonce and time.
    public Map<String, String> getParams() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> params = new HashMap<>();
        params.put("Format", "JSON");
        params.put("Version", "2014-06-18");
        params.put("AccessKeyId", accessKeyId);
        params.put("SignatureMethod", "HMAC-SHA1");
        params.put("SignatureVersion", "1.0");
        params.put("SignatureNonce", UUID.randomUUID().toString());
        params.put("Timestamp", iso.format(new Date()));
        return params;
    }
}
