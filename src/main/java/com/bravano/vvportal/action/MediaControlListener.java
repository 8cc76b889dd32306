/*
 * Callback set for the play, pause, next and previous media controls.
 */
package com.bravano.vvportal.action;

public interface MediaControlListener {

    void onPlay();

    void onPause();

    void onNext();

    void onPrevious();

}
