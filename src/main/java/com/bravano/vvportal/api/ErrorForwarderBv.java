/*
 * RxJava error Consumer that casts each object it receives to Throwable and passes it to the
 * wrapped ResponseCallback's onFailure. Instances come only from the static create factory.
 */
package com.bravano.vvportal.api;

import io.reactivex.functions.Consumer;

final class ErrorForwarderBv implements Consumer {
    private final ResponseCallback callback;

    private ErrorForwarderBv(ResponseCallback callback) {
        this.callback = callback;
    }

    static Consumer create(ResponseCallback callback) {
        return new ErrorForwarderBv(callback);
    }

    @Override
    public void accept(Object o) {
        callback.onFailure((Throwable) o);
    }
}
