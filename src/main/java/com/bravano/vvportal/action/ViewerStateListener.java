package com.bravano.vvportal.action;

import com.bravano.vvportal.viewer.state.MediaInfo;

/**
 * Media lifecycle events: prepare, complete, select, stop and release.
 */
public interface ViewerStateListener {

    void onMediaPrepared(MediaInfo mediaInfo);

    void onMediaCompleted(MediaInfo mediaInfo);

    void onStop();

    void onMediaSelected(MediaInfo mediaInfo);

    void onRelease();

}
