/*
 * Callback that receives a file URL and a position to play.
 */
package com.bravano.vvportal.action;

public interface PlayListener {

    void onPlay(String fileUrl, int position);

}
