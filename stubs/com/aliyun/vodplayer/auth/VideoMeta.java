package com.aliyun.vodplayer.auth;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Stand-in for the video part of an Aliyun play-auth token (com.aliyun.vodplayer.auth.VideoMeta).
 */
public class VideoMeta {
    private String videoId;

    public String getVideoId() {
        return videoId;
    }

    // Null for a null object.
    public static VideoMeta fromJson(JSONObject o) {
        if (o == null) return null;
        VideoMeta meta = new VideoMeta();
        meta.videoId = JsonUtil.getString(o, "VideoId");
        return meta;
    }
}
