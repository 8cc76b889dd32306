package com.bravano.vvportal;

/**
 * A view of the app's MVP screens; the presenter hands itself over when it is made.
 */
public interface BaseView<T> {
    /**
     * The view keeps this presenter and passes its screen events on to it.
     */
    void setPresenter(T presenter);
}
