package com.android.awsomedemo;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the app's native security library (not available here). Device, market and token
 * calls return values made from their arguments.
 */
public class DemoTool {

    // The app's market data: {app id, market channel}; the channel is "<package>_<app id>".
    public static String[] getMarketData(int appId, Context context) {
        return new String[]{String.valueOf(appId), context.getPackageName() + "_" + appId};
    }

    // The search database password: a SHA-256 hex digest of the book id and name.
    public static String getSearchData(int bookId, String bookName) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((bookId + ":" + bookName).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // A string the app hides in its code, given as encoded ints: a SHA-256 hex digest of the ints,
    // never the decoded text.
    public static String socialEIrelia(int[] data) {
        StringBuilder text = new StringBuilder();
        for (int i : data) {
            text.append(i).append(',');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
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
