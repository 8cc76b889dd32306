/*
 * Callback with one no-argument hook, fired to request a refresh.
 */
package com.bravano.vvportal.action;

public interface RefreshListener {

    void onRefresh();

}
