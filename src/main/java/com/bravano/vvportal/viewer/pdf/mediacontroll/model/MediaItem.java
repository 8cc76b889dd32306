/*
 * Serializable holder for one media entry shown on a book page, with its position, type, resource
 * references, display styling and optional question-bank data. Two items count as equal when
 * pageId, mediaType and resourceId match, whatever their other fields hold.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaItem implements Serializable {

    public int pageId;
    public int mediaId;
    public float x, y, width, height;
    public int flag;
    public int mediaType;
    public String path;
    public String url;
    public int resourceId;
    public String cover;
    public String title;
    // 属性
    public ArrayList<HashMap<String, String>> attributes;
    public String text;
    public int order;
    public String content;
    public int duration;
    public String extra;
    public int level;
    public String fileName;
    public LinkStyle cacheManager;
    public QuestionBankData questionInfo;
    public String mediaPassword;
    public String showFontColor;
    public int showFontSize;
    public String eventFontColor;
    public int eventFontSize;

    @Override
    public boolean equals(Object o) {
        // Position, path, title and the remaining fields are ignored, so two entries differing
        // only there are treated as duplicates in sets and maps.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaItem mediaItem = (MediaItem) o;

        if (pageId != mediaItem.pageId) return false;
        if (mediaType != mediaItem.mediaType) return false;
        return resourceId == mediaItem.resourceId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares; pageId 2, mediaType 1 and resourceId 5
        // give (2 * 31 + 1) * 31 + 5 = 1958.
        int result = pageId;
        result = 31 * result + mediaType;
        result = 31 * result + resourceId;
        return result;
    }
}
