package com.bravano.vvportal.action;

import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.viewer.state.MediaInfo;

/**
 * Adds resource loading events on top of the media state events.
 */
public interface ResourceListener extends ViewerStateListener {

    void onResourceLoaded(BookItem currentBook, MediaInfo mediaInfo);

    void onResourceReady();
}
