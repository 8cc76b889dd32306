package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The media of one page: all its links, and the links sorted by what they play.
 */
public class MediaGroup implements Serializable {
    public int pageId;
    // Every link of the page.
    public ArrayList<MediaItem> mediaList = new ArrayList<>();
    // Links whose event plays several audio parts (event type 2).
    public ArrayList<MediaItem> linkList = new ArrayList<>();
    // The page's background music.
    public ArrayList<MediaItem> bgmList = new ArrayList<>();
    // Image links that play audio (show type 4, event type 3).
    public ArrayList<MediaItem> inlineList = new ArrayList<>();
    // Area links that play audio (show type 1, event type 3).
    public ArrayList<MediaItem> levelList = new ArrayList<>();

    public MediaGroup(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Empties the lists but keeps the group, so it can be filled again for the same page. The
     * items are only dropped from the lists; nothing is done to them.
     */
    public void release() {
        mediaList.clear();
        linkList.clear();
        bgmList.clear();
        inlineList.clear();
        levelList.clear();
    }
}
