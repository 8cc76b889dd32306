package com.aliyun.vodplayer.core.data.remote.model;

import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;
import com.aliyun.vodplayer.media.AliyunMediaInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a parsed Aliyun play-info answer (com.aliyun.vodplayer.core.data.remote.model.
 * PlayInfoResult): the video (VideoBase) and its streams (PlayInfoList.PlayInfo).
 */
public class PlayInfoResult {
    public final AliyunMediaInfo mediaInfo = new AliyunMediaInfo();
    public final List<MediaTrack> tracks = new ArrayList<>();
    // The PlayInfoList as it came.
    public String playInfoList;

    public static PlayInfoResult fromJson(JSONObject o) {
        PlayInfoResult result = new PlayInfoResult();
        JSONObject base = o.optJSONObject("VideoBase");
        String videoId = base != null ? base.optString("VideoId") : null;
        if (base != null) {
            result.mediaInfo.setVideoId(videoId);
            result.mediaInfo.setTitle(base.optString("Title"));
            result.mediaInfo.setPostUrl(base.optString("CoverURL"));
            result.mediaInfo.setDuration((long) (base.optDouble("Duration", 0) * 1000));
        }
        JSONObject list = o.optJSONObject("PlayInfoList");
        JSONArray infos = list != null ? list.optJSONArray("PlayInfo") : null;
        if (infos != null) {
            result.playInfoList = list.toString();
            for (int i = 0; i < infos.length(); i++) {
                JSONObject info = infos.optJSONObject(i);
                if (info == null) continue;
                MediaTrack track = MediaTrack.fromJson(videoId, info);
                result.tracks.add(track);
                result.mediaInfo.setSize(track.getQuality(), track.getSize());
            }
        }
        return result;
    }
}
