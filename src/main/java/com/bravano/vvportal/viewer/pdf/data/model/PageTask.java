package com.bravano.vvportal.viewer.pdf.data.model;

import com.bravano.vvportal.multimedia.video.model.VideoSource;
import com.bravano.vvportal.multimedia.video.model.VideoTrack;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One file to download for a book or course, read from file_info. The type tells what the file
 * is (see BookDao2's file rows); for a course the page number is the lesson number.
 */
public class PageTask implements Serializable {
    public int bookId;
    public int type;
    public int pageNo;
    public int mediaId;
    /**
     * A long, so sizes beyond the int range fit.
     */
    public long fileSize;
    // The file's key: its URL, hashed into the book's folder when stored.
    public String fileName;
    public int downloadStatus;
    // Load and render states, set while the task waits in the page cache.
    public int loadState;
    public int renderState;
    // Video service files: the video id, the service id and the video's tracks.
    public String videoId;
    public int serviceId;
    public ArrayList<VideoTrack> transcodes;
    // The local copy of a downloaded video, once VideoDownloadTask has stored it.
    public VideoSource videoSource;

    /**
     * Leaves videoSource null. The transcodes list is kept, not copied, so later changes to it
     * show here.
     */
    public PageTask(int bookId, int type, int pageNo, int mediaId, long fileSize, String fileName,
                    int downloadStatus, int loadState, int renderState, String videoId,
                    int serviceId, ArrayList<VideoTrack> transcodes) {
        this.bookId = bookId;
        this.type = type;
        this.pageNo = pageNo;
        this.mediaId = mediaId;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.downloadStatus = downloadStatus;
        this.loadState = loadState;
        this.renderState = renderState;
        this.videoId = videoId;
        this.serviceId = serviceId;
        this.transcodes = transcodes;
    }
}
