/*
 * Hashes text or a file's bytes with MD5 and writes the digest through toHex; each call takes a
 * fresh MessageDigest from md5(), so no digest state is shared between calls or threads.
 */
package com.bravano.vvportal.util2;

import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class HashUtil {

    // MD5 of the UTF-8 bytes of text.
    public static String getStringMd5(String text) {
        return toHex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    // MD5 of the file's contents; "" when it cannot be read, so it matches no expected digest.
    public static String getFileMd5(File file) {
        MessageDigest digest = md5();
        // Reads in 8 KB chunks so a large file is hashed without being held in memory whole.
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
            return "";
        }
        return toHex(digest.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this unchecked exception spares callers a
            // checked catch.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first; masking with 0xf drops the sign bits,
            // e.g. byte -1 (0xff) gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
