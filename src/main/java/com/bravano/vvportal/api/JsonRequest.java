/*
 * Volley string request that attaches a caller-supplied header map. The response body reaches the
 * listener as a String, and errors go to the error listener.
 */
package com.bravano.vvportal.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.Map;

public class JsonRequest extends StringRequest {

    /**
     * Starts as the immutable empty map, so getHeaders never returns null even when no headers are
     * given.
     */
    private Map<String, String> headers = Collections.emptyMap();


    public JsonRequest(int method, String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener,Map<String, String> headers) {
        super(method, url, responseListener, errorListener);
        // A null map leaves the field empty, so the override returns no headers.
        if(headers != null)
           this.headers = headers;
    }


    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
