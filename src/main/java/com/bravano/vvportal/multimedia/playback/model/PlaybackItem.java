package com.bravano.vvportal.multimedia.playback.model;

/**
 * A video's id on the Aliyun VOD service and the STS credentials that play or download it.
 */
public class PlaybackItem {
    /**
     * vid names the video, and the other three are the STS credentials handed to prepareSts.
     */
    public final String vid;
    public final String accessKeyId;
    public final String accessKeySecret;
    public final String securityToken;

    public PlaybackItem(String vid, String accessKeyId, String accessKeySecret, String securityToken) {
        this.vid = vid;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
