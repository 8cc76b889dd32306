package com.bravano.vvportal.action;

import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.viewer.state.MediaInfo;

/**
 * Adds the lesson preview and menu closing on top of the lesson actions.
 */
public interface ResourceListener extends ViewerStateListener {

    void onPreviewLessonClick(BookItem currentBook, MediaInfo mediaInfo);

    void closeMenu();
}
