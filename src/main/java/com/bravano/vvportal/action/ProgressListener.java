/*
 * Callback for playback position and duration updates, plus a flag change for a storey type.
 */
package com.bravano.vvportal.action;

public interface ProgressListener {

    void onProgressChanged(int position, int duration);

    void onProgressFlagChanged(int storeyType, boolean isCurrent);

}
