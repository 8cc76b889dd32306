package com.bravano.vvportal.action;

/**
 * Reports full-screen changes and lets callers ask whether paging is at either end.
 */
public interface PageStateListener {

    void onPageStateChanged(boolean isFullScreen, int storeyType);

    boolean isFirstPage();

    boolean isLastPage();

}
