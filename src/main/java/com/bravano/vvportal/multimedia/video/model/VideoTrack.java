package com.bravano.vvportal.multimedia.video.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Natural ordering is compareByOrder, so sortList puts the highest order first and first() on a
 * sorted list returns that track.
 */
public class VideoTrack implements Serializable, Comparable {
    public int qualityLevel;
    public int index;
    public String name;
    public boolean hidden;
    public int width;
    public long fileSize;
    public int bitrate;
    public long timestamp;
    public int height;
    public int frameRate;
    public int rotation;
    public int order;

    public VideoTrack(int qualityLevel, int index, String name, boolean hidden, int width, long fileSize, int bitrate, long timeStamp, int height, int frameRate, int rotation, int order) {
        this.order = order;
        this.qualityLevel = qualityLevel;
        this.index = index;
        this.name = name;
        this.hidden = hidden;
        this.width = width;
        this.fileSize = fileSize;
        this.bitrate = bitrate;
        this.timestamp = timeStamp;
        this.height = height;
        this.frameRate = frameRate;
        this.rotation = rotation;
    }

    /**
     * Labels match case-insensitively: FD→1, LD→2, SD→3, HD→4, D2K→5, D4K→6, and any other label
     * gives 7. A null argument throws NullPointerException.
     */
    public static int parseQuality(String qualityStr) {
        if (qualityStr.equalsIgnoreCase("FD")) return 1;
        if (qualityStr.equalsIgnoreCase("LD")) return 2;
        if (qualityStr.equalsIgnoreCase("SD")) return 3;
        if (qualityStr.equalsIgnoreCase("HD")) return 4;
        if (qualityStr.equalsIgnoreCase("D2K")) return 5;
        if (qualityStr.equalsIgnoreCase("D4K")) return 6;
        return 7;
    }

    // Descending by order, then descending by bitrate.
    public int compareByOrder(VideoTrack obj) {
        if (order == obj.order) {
            return -(this.bitrate - obj.bitrate);
        } else {
            return -(this.order - obj.order);
        }
    }

    /**
     * Returns null for a null or empty list, so callers must check the result before use.
     */
    public static VideoTrack first(List<VideoTrack> list) {
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    public static void sortList(ArrayList<VideoTrack> list) {
        Collections.sort(list);
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not a VideoTrack throws ClassCastException.
        return compareByOrder((VideoTrack) o);
    }
}
