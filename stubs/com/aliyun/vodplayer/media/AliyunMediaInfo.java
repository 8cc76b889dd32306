package com.aliyun.vodplayer.media;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun player's media info (com.aliyun.vodplayer.media.AliyunMediaInfo): the
 * video's id, title, cover, duration and the size of each quality's stream.
 */
public class AliyunMediaInfo {
    private String videoId;
    private String title;
    private String postUrl;
    private long duration;
    private final Map<String, Long> sizes = new HashMap<>();

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    // In ms.
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    // Bytes of the stream of that quality, 0 when there is none.
    public long getSize(String quality) {
        Long size = sizes.get(quality);
        return size != null ? size : 0;
    }

    public void setSize(String quality, long size) {
        sizes.put(quality, size);
    }
}
