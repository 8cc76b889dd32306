/*
 * Builds a signed URL from the common and query parameters, merged and sorted by key, with the
 * signer's AccessKeyId replacing theirs. It signs them by HMAC-SHA1, keyed with the secret plus
 * '&', and leaves out any null value.
 */
package com.aliyun.vodplayer.signature;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Aliyun player's request signer (com.aliyun.vodplayer.signature.RequestSigner):
 * signs a call the way Aliyun's RPC services check it (HMAC-SHA1 over the sorted, encoded
 * parameters) and gives the full URL.
 */
public class RequestSigner {
    private final String accessKeyId;
    private final String accessKeySecret;

    public RequestSigner(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public String sign(String url, String method, Map<String, String> common, Map<String, String> query) {
        TreeMap<String, String> all = new TreeMap<>(common);
        all.putAll(query);
        all.put("AccessKeyId", accessKeyId);
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getValue() == null) continue;
            if (canonical.length() > 0) canonical.append('&');
            canonical.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        String toSign = method + "&" + encode("/") + "&" + encode(canonical.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return url + "?" + canonical + "&Signature=" + encode(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
