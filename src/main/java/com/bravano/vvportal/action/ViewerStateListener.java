package com.bravano.vvportal.action;

import com.bravano.vvportal.viewer.state.MediaInfo;

/**
 * Lesson actions of a course menu: download, pause, buy, select and log in.
 */
public interface ViewerStateListener {

    void startDownload(MediaInfo mediaInfo);

    void pauseDownload(MediaInfo mediaInfo);

    void requestBuy();

    void selectLesson(MediaInfo mediaInfo);

    void requestLogin();

}
