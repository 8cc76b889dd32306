/*
 * Declares the callbacks a page control component uses. It reports page selections, either as a
 * set or as a set plus an ordering list, along with lock state, show and hide, refresh, reset,
 * update, resume and media commands, and it fetches the current media item.
 */
package com.bravano.vvportal.viewer.callback;

import com.bravano.vvportal.viewer.pdf.mediacontroll.link.MediaControlView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;

public interface ControlListener {

    void onPagesSelected(HashSet<Integer> selectedPageList);

    void onPagesSelectedInOrder(HashSet<Integer> selectedPageList, ArrayList<Integer> orderList);

    void setLocked(boolean locked);

    void onShow();

    void onHide();

    void onRefresh();

    void onReset();

    void onUpdate();

    MediaItem getPlaybackController();

    void onResumed();

    void onMediaCommand(MediaControlView view);
}
