package com.bravano.vvportal.multimedia.video.model;

import java.io.Serializable;

/**
 * A downloaded video file: which track of which video it holds and where it lies on disk.
 */
public class VideoSource implements Serializable {
    /**
     * serviceId and bookId place the video, while width and bitrate tell which of its tracks this
     * file holds.
     */
    public int serviceId;
    public int bookId;
    public String videoId;
    public int width;
    public int bitrate;
    public String filePath;

    public VideoSource(int serviceId, int bookId, String videoId, int width, int bitrate, String filePath) {
        this.serviceId = serviceId;
        this.bookId = bookId;
        this.videoId = videoId;
        this.width = width;
        this.bitrate = bitrate;
        this.filePath = filePath;
    }
}
