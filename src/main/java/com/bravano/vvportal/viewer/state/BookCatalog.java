package com.bravano.vvportal.viewer.state;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An audio/video course (course_info row) with its lessons and its menu tree.
 */
public class BookCatalog implements Serializable {
    public int id;
    public int type;
    public String name;
    public String author;
    public String coverUrl;
    public String mediaUrl;
    public long size;
    // Lessons up to this 1-based number play without access to the course.
    public int trial;
    public int lessonCount;
    public long updateTime;
    /**
     * For a catalog to serialize, every MediaInfo and ViewerLocation in its lists must be
     * serializable too.
     */
    public ArrayList<MediaInfo> mediaList;
    public ArrayList<ViewerLocation> locations;
    public int currentLesson;

    /**
     * Lists are kept by reference and may be null.
     */
    public BookCatalog(int id, int type, String name, String author, String coverUrl, String mediaUrl,
                       long size, int trial, int lessonCount, long updateTime,
                       ArrayList<MediaInfo> mediaList, ArrayList<ViewerLocation> locations, int currentLesson) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.author = author;
        this.coverUrl = coverUrl;
        this.mediaUrl = mediaUrl;
        this.size = size;
        this.trial = trial;
        this.lessonCount = lessonCount;
        this.updateTime = updateTime;
        this.mediaList = mediaList;
        this.locations = locations;
        this.currentLesson = currentLesson;
    }
}
