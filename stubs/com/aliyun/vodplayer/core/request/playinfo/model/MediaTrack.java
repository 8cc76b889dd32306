package com.aliyun.vodplayer.core.request.playinfo.model;

import org.json.JSONObject;

/**
 * Stand-in for one stream of a video in the Aliyun VOD play info (com.aliyun.vodplayer.core.
 * request.playinfo.model.MediaTrack): its URL, quality (definition), format, size, duration and
 * encryption.
 */
public class MediaTrack {
    private String videoId;
    private String url;
    private String quality;
    private String format;
    private long size;
    private long duration;
    private double bitrate;
    private boolean encrypted;
    private String trackId;
    private String uuid;
    private String keyParam;

    public MediaTrack(String videoId, String url, String quality, String format, long size, long duration) {
        this.videoId = videoId;
        this.url = url;
        this.quality = quality;
        this.format = format;
        this.size = size;
        this.duration = duration;
    }

    /**
     * One PlayInfo entry of a GetPlayInfo answer: PlayURL, Definition, Format, Size (bytes),
     * Duration (seconds), Bitrate (kbps), Encrypt (1 when encrypted), JobId, Uuid, KeyParam.
     */
    public static MediaTrack fromJson(String videoId, JSONObject o) {
        MediaTrack track = new MediaTrack(videoId, o.optString("PlayURL"), o.optString("Definition"),
                o.optString("Format"), o.optLong("Size"), (long) (o.optDouble("Duration", 0) * 1000));
        track.bitrate = o.optDouble("Bitrate", 0);
        track.encrypted = o.optInt("Encrypt") == 1;
        track.trackId = o.optString("JobId");
        track.uuid = o.optString("Uuid");
        track.keyParam = o.optString("KeyParam");
        return track;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    // In ms.
    public long getDuration() {
        return duration;
    }

    public double getBitrate() {
        return bitrate;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getKeyParam() {
        return keyParam;
    }
}
