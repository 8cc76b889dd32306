/*
 * Wraps HttpTransport calls in RxJava Observables so that each request runs only when subscribed,
 * on the subscriber's chosen thread. The POST variants emit the response paired with the request's
 * field map and then complete. The GET variants emit sendGet's string, which is empty on failure.
 */
package com.bravano.vvportal.api.file;

import android.util.Pair;

import com.bravano.vvportal.api.RequestData;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.Map;

public class RequestHelper {

    /**
     * Failures reach the emitter only as IOException.
     */
    public static Observable<Pair<String, Map<String, String>>> postParams(final String url, final Map<String, String> formData) {
        return postParamsTo(url, formData, null);
    }

    public static Observable<Pair<String, Map<String, String>>> postParamsTo(final String url, final Map<String, String> formData, final String savePath) {
        HttpRequest request = new RequestData(url, formData);
        return post(request, savePath);
    }

    public static Observable<String> getUrl(final String url, final String savePath) {
        HttpRequest request = new RequestData(url, null);
        return getRequest(request, savePath);
    }

    public static Observable<Pair<String, Map<String, String>>> post(final HttpRequest request) {
        return post(request, null);
    }

    public static Observable<Pair<String, Map<String, String>>> post(final HttpRequest request, final String savePath) {
        // Observable.create defers the work, so nothing is sent until subscription, and each new
        // subscription sends the request again.
        return Observable.create(new ObservableOnSubscribe<Pair<String, Map<String, String>>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<String, Map<String, String>>> e) {
                try {
                    String result = HttpTransport.sendMultipart(request, savePath);
                    // The second item is request.getFields(), the same map the request was built
                    // from.
                    e.onNext(new Pair<>(result, request.getFields()));
                    e.onComplete();
                } catch (IOException exception) {
                    // Only IOException is caught here; a RuntimeException thrown by sendMultipart
                    // escapes subscribe, and Observable.create then delivers it to onError.
                    exception.printStackTrace();
                    e.onError(exception);
                }
            }
        });
    }

    public static Observable<String> getRequest(final HttpRequest request, final String savePath) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                // sendGet throws no checked exceptions, so this path always emits one value,
                // possibly "", and then completes.
                e.onNext(HttpTransport.sendGet(request, savePath));
                e.onComplete();
            }
        });
    }
}
