/*
 * Callback that reports panel changes along with layout flags, and reports when the panel is
 * hidden.
 */
package com.bravano.vvportal.action;

public interface PanelListener {

    void onPanelChanged(boolean isOnlyShowPager, int storeyId, boolean isLandscapeAndPad);

    void onPanelHidden();

}
