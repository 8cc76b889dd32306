/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.connect.auth.QQToken: the openid and access
 * token of one sign-in, with its expiry.
 */
package com.tencent.connect.auth;

public class QQToken {
    private String openId;
    private String accessToken;
    private long expiresAt;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    // A missing or unreadable expires_in leaves the token already expired.
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException | NullPointerException e) {
            seconds = 0;
        }
        expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    public boolean isSessionValid() {
        return openId != null && !openId.isEmpty() && accessToken != null && !accessToken.isEmpty()
                && System.currentTimeMillis() < expiresAt;
    }
}
