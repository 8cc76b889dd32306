package com.bravano.vvportal.api;

import java.util.Map;

/**
 * Result of a request: response text with headers, or the failure.
 */
public interface ResponseCallback {
    void onSuccess(String response,Map<String,String> headers);
    void onFailure(Throwable e);
}
