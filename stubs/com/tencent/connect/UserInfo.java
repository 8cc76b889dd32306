/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.connect.UserInfo: instead of asking QQ's
 * servers, it answers with the profile of the user for the token's openid, in the fields of QQ's
 * get_user_info answer. The nickname is made from the openid; gender, province and avatar are
 * left empty (no avatar to fetch).
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    // Answers at once on the calling thread; an unset or expired token is an error.
    public void getUserInfo(IUiListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(100030, "token invalid", "openid or access token missing or expired"));
            return;
        }
        String openId = token.getOpenId();
        try {
            JSONObject user = new JSONObject();
            user.put("ret", 0);
            user.put("msg", "");
            user.put("nickname", "QQ" + openId.substring(Math.max(0, openId.length() - 6)));
            user.put("gender", "");
            user.put("province", "");
            user.put("figureurl_qq_2", "");
            listener.onComplete(user);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), openId));
        }
    }
}
