/*
 * Carries a video id, its play-auth token and title, and the wanted quality, format, encryption
 * flag and forced-quality choice. All of them are copied from the builder at build() and cannot
 * change afterwards.
 */
package com.aliyun.vodplayer.media;

/**
 * Stand-in for the Aliyun player's play-auth source (com.aliyun.vodplayer.media.AliyunPlayAuth):
 * a video id with the play-auth token the VOD service issued for it, and the stream wanted.
 */
public class AliyunPlayAuth {
    private final String playAuth;
    private final String vid;
    private final String title;
    private final String quality;
    private final String format;
    private final int isEncripted;
    private final boolean forceQuality;

    private AliyunPlayAuth(AliyunPlayAuthBuilder builder) {
        playAuth = builder.playAuth;
        vid = builder.vid;
        title = builder.title;
        quality = builder.quality;
        format = builder.format;
        isEncripted = builder.isEncripted;
        forceQuality = builder.forceQuality;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public String getVideoId() {
        return vid;
    }

    public String getTitle() {
        return title;
    }

    public String getQuality() {
        return quality;
    }

    public String getFormat() {
        return format;
    }

    // 1 for an encrypted stream, else 0.
    public int getIsEncripted() {
        return isEncripted;
    }

    public boolean isForceQuality() {
        return forceQuality;
    }

    public static class AliyunPlayAuthBuilder {
        private String playAuth;
        private String vid;
        private String title;
        private String quality;
        private String format;
        private int isEncripted;
        private boolean forceQuality;

        public void setPlayAuth(String playAuth) {
            this.playAuth = playAuth;
        }

        public void setVid(String vid) {
            this.vid = vid;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setQuality(String quality) {
            this.quality = quality;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setIsEncripted(int isEncripted) {
            this.isEncripted = isEncripted;
        }

        public void setForceQuality(boolean forceQuality) {
            this.forceQuality = forceQuality;
        }

        public AliyunPlayAuth build() {
            return new AliyunPlayAuth(this);
        }
    }
}
