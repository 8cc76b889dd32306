package com.bravano.vvportal.api;

import a.a.d.d;

/**
 * Passes each error it receives to the callback's onFailure; the cast throws if the value is not a
 * Throwable.
 */
final class ErrorForwarderBv implements d {
    private final ResponseCallback callback;

    private ErrorForwarderBv(ResponseCallback callback) {
        this.callback = callback;
    }

    static d create(ResponseCallback callback) {
        return new ErrorForwarderBv(callback);
    }

    @Override
    public void a(Object o) {
        callback.onFailure((Throwable) o);
    }
}
