package com.aliyun.vodplayer.core.download.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Stand-in for the Aliyun VOD download-mode answer (com.aliyun.vodplayer.core.download.model.
 * DownloadModeResponse): "off", "on-normal" or "on-encryption".
 */
public class DownloadModeResponse {
    private final String downloadMode;

    public DownloadModeResponse(String downloadMode) {
        this.downloadMode = downloadMode;
    }

    public static DownloadModeResponse fromJson(JSONObject o) {
        return new DownloadModeResponse(JsonUtil.getString(o, "DownloadMode"));
    }

    public String getDownloadMode() {
        return downloadMode;
    }
}
