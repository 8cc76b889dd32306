/*
 * Serializable record of one media item in a book: its place on the pages and in the grid, its
 * display text, size and offset, its clips and source, and a resource path that cannot change.
 * isValid and isValidTrack treat -1, 0 and 1 as not valid.
 */
package com.bravano.vvportal.viewer.state;

import com.bravano.vvportal.multimedia.video.model.VideoSource;
import com.bravano.vvportal.multimedia.video.model.VideoTrack;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaInfo implements Serializable {
    public int startPage;
    public int endPage;
    public int pageNo;
    public final String resourcePath;
    public int bookId;
    public int trackIndex;
    public int rowIndex;
    public int colIndex;
    public String title;
    public String cover;
    public String description;
    public int status;
    public int type;
    public long duration;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public ArrayList<VideoTrack> clips;
    public VideoSource source;
    public String extra;

    public MediaInfo(int bookId, int trackIndex, int rowIndex, int colIndex, String title, String cover, String description, int status, int type, long duration, int width, int height, int coordX, int coordY, int startPage, int endPage, int pageNo, String extra, ArrayList<VideoTrack> clips, VideoSource source, String resourcePath) {
        // The constructor's coordX and coordY fill offsetX and offsetY, and every other argument
        // goes to the field of the same name.
        this.resourcePath = resourcePath;
        this.pageNo = pageNo;
        this.extra = extra;
        this.endPage = endPage;
        this.startPage = startPage;
        this.bookId = bookId;
        this.trackIndex = trackIndex;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.title = title;
        this.cover = cover;
        this.description = description;
        this.status = status;
        this.type = type;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.offsetX = coordX;
        this.offsetY = coordY;
        this.clips = clips;
        this.source = source;
    }

    public boolean isValid() {
        // For example, pageNo 2 is valid, while 1, 0 and -1 are not.
        return pageNo != -1 && pageNo != 0 && pageNo != 1;
    }

    public static boolean isValidTrack(int trackIndex) {
        return trackIndex != -1 && trackIndex != 0 && trackIndex != 1;
    }

}
