/*
 * Callback with one no-argument hook, fired when quitting.
 */
package com.bravano.vvportal.action;

public interface QuitListener {

    void onQuit();

}
