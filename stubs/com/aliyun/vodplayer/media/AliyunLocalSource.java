/*
 * Holds a local file path or stream URL, with an optional title and cover, all set on the builder
 * before build().
 */
package com.aliyun.vodplayer.media;

/**
 * Stand-in for the Aliyun player's local source (com.aliyun.vodplayer.media.AliyunLocalSource):
 * a file path or stream URL, with an optional title and cover.
 */
public class AliyunLocalSource {
    private final String source;
    private final String title;
    private final String coverPath;

    private AliyunLocalSource(AliyunLocalSourceBuilder builder) {
        source = builder.source;
        title = builder.title;
        coverPath = builder.coverPath;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public static class AliyunLocalSourceBuilder {
        private String source;
        private String title;
        private String coverPath;

        public void setSource(String source) {
            this.source = source;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCoverPath(String coverPath) {
            this.coverPath = coverPath;
        }

        public AliyunLocalSource build() {
            return new AliyunLocalSource(this);
        }
    }
}
