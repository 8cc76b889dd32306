/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.tauth.Tencent (not served by a public
 * registry): signs this install in (login) and keeps the openid and access token of a finished
 * QQ sign-in in its QQToken. Only the members the app calls (bookops.ThirdLoginHelper,
 * fragment.dialog.LoginFormFragment).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class Tencent {
    // Lifetime of a QQ access token, in seconds (90 days).
    private static final String EXPIRES_IN = "7776000";
    private final QQToken token = new QQToken();
    private String appId;
    private Context context;

    public static Tencent createInstance(String appId, Context context) {
        Tencent tencent = new Tencent();
        tencent.appId = appId;
        tencent.context = context.getApplicationContext();
        return tencent;
    }

    // Instead of QQ's sign-in screen, this install's QQ user signs in at once: the openid is a
    // digest of the app id, the package name and the device's ANDROID_ID, the access token a
    // digest of that. The login-result JSON reaches onComplete on the main thread.
    public int login(Activity activity, String scope, final IUiListener listener) {
        Context c = context != null ? context : activity.getApplicationContext();
        final Object result;
        try {
            String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            String openId = digest(appId + ":" + c.getPackageName() + ":" + androidId).substring(0, 32);
            result = new JSONObject().put("ret", 0).put("openid", openId)
                    .put("access_token", digest(openId + ":" + scope).substring(0, 32))
                    .put("expires_in", EXPIRES_IN);
        } catch (Exception e) {
            listener.onError(new UiError(-1, e.getMessage(), scope));
            return -1;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result);
            }
        });
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    // expiresIn is in seconds, as the QQ sign-in result gives it.
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    // Upper-case hex SHA-256, as QQ's openids are upper-case hex.
    private static String digest(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
