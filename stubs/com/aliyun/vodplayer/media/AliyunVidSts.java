/*
 * Plain mutable holder of a video id, temporary STS credentials, quality, title and forced-quality
 * flag; no setter checks the value it is given.
 */
package com.aliyun.vodplayer.media;

/**
 * Stand-in for the Aliyun player's STS source (com.aliyun.vodplayer.media.AliyunVidSts): a video
 * id with the temporary credentials that fetch it, and the quality wanted.
 */
public class AliyunVidSts {
    private String vid;
    private String acId;
    private String akSceret;
    private String securityToken;
    private String quality;
    private String title;
    private boolean forceQuality;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getAcId() {
        return acId;
    }

    public void setAcId(String acId) {
        this.acId = acId;
    }

    public String getAkSceret() {
        return akSceret;
    }

    public void setAkSceret(String akSceret) {
        this.akSceret = akSceret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isForceQuality() {
        return forceQuality;
    }

    public void setForceQuality(boolean forceQuality) {
        this.forceQuality = forceQuality;
    }
}
