/*
 * Holds one announcement's title, body, links, image, type, state, priority and flag as a
 * serializable value, optionally linked to a BaseItem and a BookTag owner. Sorting goes by
 * publishTime, while equals and hashCode look only at annId. So two announcements with the same id
 * but different publish times are equal, yet compareTo does not return 0 for them.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class Announcement implements Serializable, Comparable {
    public int annId;
    public String annTitle;
    public String annBody;
    public long publishTime;
    public int annType;
    public String annUrl;
    public String annImage;
    public BaseItem annItem;
    public BookTag owner;
    public int annState;
    public int annPriority;
    public int annFlag;

    public Announcement(int annId, String annTitle, String annBody,
                        long publishTime, int annType, String annUrl, String annImage,
                        BaseItem annItem, int annState, int annPriority, int annFlag
            , BookTag owner) {

        // The constructor takes owner last but stores it first; no field depends on another, so
        // the order of assignments has no effect.
        this.owner = owner;
        this.annId = annId;
        this.annTitle = annTitle;
        this.annBody = annBody;
        this.publishTime = publishTime;
        this.annType = annType;
        this.annUrl = annUrl;
        this.annImage = annImage;
        this.annItem = annItem;
        this.annState = annState;
        this.annPriority = annPriority;
        this.annFlag = annFlag;
    }

    @Override
    public int compareTo(Object object) {
        // Orders by publish time, earliest first, comparing the long values directly.
        return Long.compare(this.publishTime, ((Announcement) object).publishTime);
    }

    /**
     * Only annId decides equality, and hashCode is derived from annId alone to match.
     */
    @Override
    public boolean equals(Object object) {
        // Starting at true means the same reference returns true without any field checks.
        boolean result = true;
        if (this != object) {
            // The exact getClass test means an instance of a subclass is never equal to a plain
            // Announcement with the same annId.
            if (object != null && this.getClass() == object.getClass()) {
                Announcement announcement = (Announcement) object;
                if (this.annId != announcement.annId) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash: every announcement with annId 7 hashes to 7, and the title or
        // publish time makes no difference.
        return annId;
    }
}
