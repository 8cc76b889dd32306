/*
 * Callback with one no-argument hook, fired on a clear action.
 */
package com.bravano.vvportal.action;

public interface ClearListener {

    void onClear();

}
