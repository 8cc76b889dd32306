/*
 * Reads a base64 play-auth string into a PlayAuthInfo holding access keys, token, region, play
 * domain and video metadata. parsePlayAuth decodes the string, parses the JSON and passes it to
 * fromJson, which copies each field by its exact key name. getVideoId runs that same parse and
 * then reads the id from the nested VideoMeta. A failed parse at any step gives null rather than
 * throwing.
 */
package com.aliyun.vodplayer.auth;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.EncodeUtils;
import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class PlayAuthInfo {

    private String accessKeyId;
    private String accessKeySecret;
    private String authInfo;
    private String region;
    private String securityToken;
    private String playDomain;
    private String customerId;
    private VideoMeta videoMeta;

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getAccessKeySecret() {
        return this.accessKeySecret;
    }

    public String getAuthInfo() {
        return this.authInfo;
    }

    public String getRegion() {
        return this.region;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    public String getPlayDomain() {
        return this.playDomain;
    }

    public VideoMeta getVideoMeta() {
        return this.videoMeta;
    }

    /**
     * A null object gives an instance whose fields are all null. Keys are read by their
     * capitalised names, such as "AccessKeyId", so a key in any other case is not picked up.
     * videoMeta comes from the nested "VideoMeta" object.
     */
    public static PlayAuthInfo fromJson(JSONObject o) {
        PlayAuthInfo playAuthInfo = new PlayAuthInfo();

        if (o != null) {
            playAuthInfo.accessKeyId = JsonUtil.getString(o, "AccessKeyId");
            playAuthInfo.accessKeySecret = JsonUtil.getString(o, "AccessKeySecret");
            playAuthInfo.authInfo = JsonUtil.getString(o, "AuthInfo");
            playAuthInfo.region = JsonUtil.getString(o, "Region");
            playAuthInfo.securityToken = JsonUtil.getString(o, "SecurityToken");
            playAuthInfo.playDomain = JsonUtil.getString(o, "PlayDomain");
            playAuthInfo.customerId = JsonUtil.getString(o, "CustomerId");

            playAuthInfo.securityToken = JsonUtil.getString(o, "SecurityToken");
            playAuthInfo.videoMeta = VideoMeta.fromJson(JsonUtil.getJSONObject(o, "VideoMeta"));
        }

        return playAuthInfo;
    }

    /**
     * Returns null when the auth is null, when it cannot be parsed, or when the parsed info has no
     * VideoMeta.
     */
    public static String getVideoId(AliyunPlayAuth aliyunPlayAuth) {
        String videoId = null;
        PlayAuthInfo playInfo = parsePlayAuth(aliyunPlayAuth);
        if (playInfo != null) {
            VideoMeta meta = playInfo.getVideoMeta();
            if (meta != null) {
                videoId = meta.getVideoId();
            }
        }
        return videoId;
    }

    /**
     * Returns null for a null auth. It also returns null when the decoded text fails in the
     * JSONObject constructor, because the exception is caught and playAuthInfo keeps its initial
     * null.
     */
    public static PlayAuthInfo parsePlayAuth(AliyunPlayAuth aliyunPlayAuth) {
        PlayAuthInfo playAuthInfo = null;
        if (aliyunPlayAuth != null) {
            String playerAuth = aliyunPlayAuth.getPlayAuth();
            String playAuthJson = EncodeUtils.getDecodeBase64(playerAuth);
            // the decoded json carries access keys and tokens, so its content is not logged
            VcPlayerLog.d("AuthPlayInfo", "playAuthJson decoded");

            try {
                JSONObject jsonObject = new JSONObject(playAuthJson);
                playAuthInfo = PlayAuthInfo.fromJson(jsonObject);
            } catch (Exception e) {
                // Only the exception message goes to the log, never the decoded JSON.
                VcPlayerLog.e("AuthPlayInfo", "playAuthJson e = " + e.getMessage());
            }
        }
        return playAuthInfo;
    }
}
