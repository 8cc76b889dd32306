/*
 * Stand-in for the STS file-protection library's data calls (com.SafetyFile, native, not served).
 * The stand-in books are stored unencrypted, so decryption hands the bytes back as they are.
 */
package com.SafetyFile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StsFSCNativeClass {

    // The first len bytes of data, decrypted with key.
    public static byte[] getDeCryptData(byte[] data, int len, String key) {
        return Arrays.copyOf(data, Math.min(len, data.length));
    }

    // The first len bytes of data, decrypted with key, as UTF-8 text.
    public static String SimpleDataDeCrypt2(byte[] data, int len, String key) {
        return new String(data, 0, Math.min(len, data.length), StandardCharsets.UTF_8);
    }
}
