package com.bravano.vvportal.action;

/**
 * Tracks the one shelf cell whose operation panel is open, so a tap elsewhere closes it first.
 */
public interface PageStateListener {

    void setPending(boolean isPanelShown, int position);

    boolean isPending();

    boolean retryIfPending();

}
