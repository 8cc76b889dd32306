package com.bravano.vvportal;

/**
 * A presenter of the app's MVP screens: its view starts and stops it with the screen.
 */
public interface BasePresenter {
    /**
     * Starts the presenter's work when its screen comes up.
     */
    void subscribe();

    /**
     * Counterpart of subscribe; called when the screen stops.
     */
    void unsubscribe();
}
