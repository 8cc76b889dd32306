/*
 * Records where a member's playback of one media resource starts, along with its video source and
 * offline flag. All fields are public and mutable.
 */
package com.bravano.vvportal.media.state;

import com.bravano.vvportal.multimedia.video.model.VideoSource;
import com.bravano.vvportal.viewer.state.BookCatalog;

public class MediaPosition {

    public int resourceId;
    public int startPosition;
    public int memberId;
    public VideoSource videoInfo;
    public boolean isOffline;

    public MediaPosition(int resourceId, int startPosition, int memberId, VideoSource videoInfo, boolean isOffline) {
        this.resourceId = resourceId;
        this.startPosition = startPosition;
        this.memberId = memberId;
        this.videoInfo = videoInfo;
        this.isOffline = isOffline;
    }

    /**
     * True only when resourceId and memberId are not -1, catalog is non-null and its id equals
     * resourceId. The null check comes before catalog.id is read.
     */
    public static boolean isMatch(MediaPosition mediaPosition, BookCatalog catalog) {
        return mediaPosition.resourceId != -1
                && catalog != null
                && mediaPosition.resourceId == catalog.id
                && mediaPosition.memberId != -1;
    }
}
