package com.bravano.vvportal.customview.commontitlebar;

/**
 * Clicks on the buttons of a SuperTitleBar.
 */
public interface TitleClickListener {
    /**
     * Each runs on a click of its button, and only when a listener is set.
     */
    void onIconClick();

    void onBackClick();

    void onRightClick();

    void onSearchClick();

    void onMoreClick();
}
