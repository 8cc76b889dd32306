package com.bravano.vvportal.api.file;

import a.a.m;
import a.a.n;
import a.a.p;

import android.util.Pair;

import com.bravano.vvportal.api.RequestData;

import java.io.IOException;
import java.util.Map;

public class RequestHelper {

    /**
     * Single-letter types m, n and p are used as they stand; failures reach the emitter only as
     * IOException.
     */
    public static m<Pair<String, Map<String, String>>> postParams(final String url, final Map<String, String> formData) {
        return postParamsTo(url, formData, null);
    }

    public static m<Pair<String, Map<String, String>>> postParamsTo(final String url, final Map<String, String> formData, final String savePath) {
        HttpRequest request = new RequestData(url, formData);
        return post(request, savePath);
    }

    public static m<String> getUrl(final String url, final String savePath) {
        HttpRequest request = new RequestData(url, null);
        return getRequest(request, savePath);
    }

    public static m<Pair<String, Map<String, String>>> post(final HttpRequest request) {
        return post(request, null);
    }

    /**
     * Emits the response text paired with the request fields, or "OK" when the body is saved to
     * savePath.
     */
    public static m<Pair<String, Map<String, String>>> post(final HttpRequest request, final String savePath) {
        return m.a(new p<Pair<String, Map<String, String>>>() {
            @Override
            public void a(n<Pair<String, Map<String, String>>> e) {
                try {
                    String result = HttpTransport.sendMultipart(request, savePath);
                    e.a(new Pair<>(result, request.getFields()));
                } catch (IOException exception) {
                    exception.printStackTrace();
                    e.a(exception);
                }
            }
        });
    }

    /**
     * sendGet never throws; errors surface as an empty string emitted like a normal result.
     */
    public static m<String> getRequest(final HttpRequest request, final String savePath) {
        return m.a(new p<String>() {
            @Override
            public void a(n<String> e) {
                e.a(HttpTransport.sendGet(request, savePath));
            }
        });
    }
}
