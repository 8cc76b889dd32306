/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.tauth.Tencent (not served by a public
 * registry): keeps the openid and access token of a finished QQ sign-in in its QQToken. Only the
 * members the app calls (bookops.ThirdLoginHelper).
 */
package com.tencent.tauth;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken token = new QQToken();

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
}
