package com.aliyun.vodplayer.media;

/**
 * Stand-in for the Aliyun player's MTS source (com.aliyun.vodplayer.media.AliyunVidSource): a
 * media id in the media transcoding service, the credentials and region that fetch it, and the
 * quality wanted.
 */
public class AliyunVidSource {
    private String vid;
    private String acId;
    private String akSceret;
    private String stsToken;
    private String domainRegion;
    private String quality;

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

    public String getStsToken() {
        return stsToken;
    }

    public void setStsToken(String stsToken) {
        this.stsToken = stsToken;
    }

    public String getDomainRegion() {
        return domainRegion;
    }

    public void setDomainRegion(String domainRegion) {
        this.domainRegion = domainRegion;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
