package com.alivc.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Aliyun player SDK's stream key helper (com.alivc.player.TBMPlayer): the key and
 * the round count of an encrypted stream are derived from the values that name it (and from the
 * download mode last set), so the same stream always gets the same key.
 */
public class TBMPlayer {
    private static volatile String downloadMode = "";

    public static void setDownloadMode(String mode) {
        downloadMode = mode == null ? "" : mode;
    }

    public static String getKey(String a, String b, String c) {
        byte[] digest = digest(a, b, c);
        StringBuilder sb = new StringBuilder();
        for (byte d : digest) sb.append(String.format("%02x", d & 0xff));
        return sb.toString();
    }

    public static int getCircleCount(String a, String b, String c) {
        // 1..16 rounds
        return 1 + (digest(a, b, c)[0] & 0x0f);
    }

    private static byte[] digest(String a, String b, String c) {
        try {
            String joined = a + "|" + b + "|" + c + "|" + downloadMode;
            return MessageDigest.getInstance("SHA-1").digest(joined.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
