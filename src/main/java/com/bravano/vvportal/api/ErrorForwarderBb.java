package com.bravano.vvportal.api;

import a.a.d.d;

/**
 * Passes each error it receives to the callback's onFailure; the cast throws if the value is not a
 * Throwable.
 */
final class ErrorForwarderBb implements d {
    private final ResponseCallback callback;

    private ErrorForwarderBb(ResponseCallback callback) {
        this.callback = callback;
    }

    static d create(ResponseCallback callback) {
        return new ErrorForwarderBb(callback);
    }

    @Override
    public void a(Object o) {
        callback.onFailure((Throwable) o);
    }
}
