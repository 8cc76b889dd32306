package com.android.awsomedemo;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Stand-in for the app's native security library (not available here).
 * - Request signing (socialESona) is a real SHA-256 digest of the parts it is given.
 * - Payload encryption and decryption (socialECaitlyn, socialEJinx) pass the text through unchanged,
 *   as the stand-in server does.
 * - Device, market and token calls return values made from their arguments; the app registration
 *   (socialERiven) is kept in the file the app deletes to reset it, which socialELeBlanc reads.
 * - Version and auth/crypt type calls return plain values.
 * - The calls that hide the app's own strings (socialEIrelia, getSearchData, and the secrets
 *   socialEQuinn/socialEVayne) return a hex digest made from their arguments: never the decoded text.
 */
public class DemoTool {

    // The app's market data: {app id, market channel}; the channel is "<package>_<app id>".
    public static String[] getMarketData(int appId, Context context) {
        return new String[]{String.valueOf(appId), context.getPackageName() + "_" + appId};
    }

    // The search database password: a SHA-256 hex digest of the book id and name.
    public static String getSearchData(int bookId, String bookName) {
        return sha256Hex(bookId + ":" + bookName);
    }

    // A string the app hides in its code, given as encoded ints: a SHA-256 hex digest of the ints,
    // never the decoded text.
    public static String socialEIrelia(int[] data) {
        StringBuilder text = new StringBuilder();
        for (int i : data) {
            text.append(i).append(',');
        }
        return sha256Hex(text.toString());
    }

    // Request signature: SHA-256 hex digest of the parts, joined by '&'.
    public static String socialESona(String[] parts) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append('&');
            }
            text.append(parts[i]);
        }
        return sha256Hex(text.toString());
    }

    // The app's signing secrets: this stand-in's own keys (digests of the call's name), not the app's.
    public static String socialEQuinn() {
        return sha256Hex("socialEQuinn");
    }

    public static String socialEVayne() {
        return sha256Hex("socialEVayne");
    }

    // Library version sent as X-VER and "v".
    public static String socialETeemo() {
        return "1.0";
    }

    // Default auth and crypt types: no nonce, no signature, plain X-DT.
    public static String socialESivir() {
        return "0";
    }

    public static String socialELux() {
        return "0";
    }

    // Signed auth and crypt types.
    public static String socialEMissFortune() {
        return "1";
    }

    public static String socialEAshe() {
        return "1";
    }

    // Encrypts data under key: passes it through.
    public static String socialECaitlyn(String key, String data) {
        return data;
    }

    // Decrypts body under key: passes it through.
    public static String socialEJinx(String key, String body) {
        return body;
    }

    // Device key: digest of the package name and the device's Android id.
    public static String socialECassiopeia(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha256Hex(context.getPackageName() + ":" + androidId);
    }

    // Device token check: digest of the device key and token.
    public static String socialEDee(Context context, String deviceKey, String token, boolean force) {
        return sha256Hex(deviceKey + ":" + token + ":" + force);
    }

    // Keeps the app id and secret the server accepted for this device.
    public static void socialERiven(Context context, String appId, String appSecret, String domainUrl) {
        File file = registrationFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((appId + "\n" + appSecret + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            file.delete();
        }
    }

    // {app code, app key, "0"} as kept by socialERiven; else new ones made from the package name
    // and device key, with "1" (not registered yet).
    public static String[] socialELeBlanc(Context context, boolean create) {
        File file = registrationFile();
        if (file.isFile()) {
            try {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                if (lines.size() >= 2) {
                    return new String[]{lines.get(0), lines.get(1), "0"};
                }
            } catch (IOException e) {
                // unreadable: register again
            }
        }
        String device = socialECassiopeia(context);
        return new String[]{sha256Hex("code:" + device), sha256Hex("key:" + device), "1"};
    }

    // The file AppInitHelper.deleteSystemFile removes when the server rejects the registration.
    private static File registrationFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
