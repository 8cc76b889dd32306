package com.bravano.vvportal.viewer.video;

import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;

/**
 * The inline video a PDF page handed to the full-screen player. The viewer keeps it in its
 * retained state fragment, so the page can take the video back even after the viewer was
 * recreated while the full-screen player was in front.
 */
public class VideoController {
    /**
     * Public and mutable: whoever hands over or takes back the video sets it directly.
     */
    public MediaItem mediaItem;
}
