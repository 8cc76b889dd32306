/*
 * Callback contract with a single no-argument method that is fired when an action happens.
 */
package com.bravano.vvportal.action;

public interface ActionListener {

    void onAction();

}
