package com.aliyun.vodplayer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Aliyun player's HTTP helper (com.aliyun.vodplayer.utils.HttpClientUtil). When
 * serviceBase is set (a test pointing the SDK at a stand-in server), a call to an Aliyun service,
 * https://<service>.<region>.aliyuncs.com/?query, goes to <serviceBase>/<service>.<region>/?query.
 */
public class HttpClientUtil {
    public static volatile String serviceBase;

    private static final Pattern SERVICE_URL = Pattern.compile("^https://([^/]+)\\.aliyuncs\\.com/(.*)$");

    // The body of a GET; for an error status, the error body (the services answer errors in JSON).
    public static String doHttpGet(String url) throws IOException {
        Matcher m = SERVICE_URL.matcher(url);
        if (serviceBase != null && m.matches()) url = serviceBase + "/" + m.group(1) + "/" + m.group(2);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        try {
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) return null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
