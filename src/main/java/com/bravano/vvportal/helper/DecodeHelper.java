package com.bravano.vvportal.helper;

import android.util.Base64;

/**
 * Decodes the Base64 text the server wraps its zlib payloads in (ResponseParser.fetchPayload).
 */
public final class DecodeHelper {
    private DecodeHelper() {
    }

    public static byte[] decode(String text) {
        // Android's Base64 throws IllegalArgumentException when the text is not valid Base64.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
