package com.aliyun.vodplayer.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Aliyun player's encoding helper (com.aliyun.vodplayer.utils.EncodeUtils).
 */
public class EncodeUtils {

    // The UTF-8 text of a Base64 string; null when it is null or not Base64.
    public static String getDecodeBase64(String encoded) {
        if (encoded == null) return null;
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
