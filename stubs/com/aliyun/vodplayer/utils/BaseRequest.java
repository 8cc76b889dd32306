package com.aliyun.vodplayer.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.signature.CommonParams;
import com.aliyun.vodplayer.signature.RequestSigner;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the Aliyun player's request base (com.aliyun.vodplayer.utils.BaseRequest): get()
 * runs the request's runInBackground, on the calling thread or, when set, on a thread of its own;
 * the request hands its result or failure to the listener. callVod is the signed call to the VOD
 * service that the stand-in's own requests share.
 */
public abstract class BaseRequest {

    public interface OnRequestListener {
        void onSuccess(Object data, String requestId);

        void onFail(int code, String msg, String requestId);
    }

    protected final Context context;
    private final OnRequestListener listener;
    private boolean runInThread;

    public BaseRequest(Context context, OnRequestListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void runInBackground();

    public void setRuninThread(boolean runInThread) {
        this.runInThread = runInThread;
    }

    public void get() {
        if (runInThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runInBackground();
                }
            }, getClass().getSimpleName()).start();
        } else {
            runInBackground();
        }
    }

    protected void sendSuccessResult(Object data, String requestId) {
        if (listener != null) listener.onSuccess(data, requestId);
    }

    protected void sendFailResult(int code, String msg, String requestId) {
        if (listener != null) listener.onFail(code, msg, requestId);
    }

    /**
     * Signs the query for the VOD service of the region, sends it and gives the answer; a failure
     * (no answer, unreadable answer, or an error Code from the service) goes to the listener and
     * gives null.
     */
    protected JSONObject callVod(String region, String accessKeyId, String accessKeySecret, Map<String, String> query) {
        Map<String, String> common = new CommonParams(accessKeyId, accessKeySecret).getParams();
        common.put("Version", "2017-03-21");
        String url = new RequestSigner(accessKeyId, accessKeySecret)
                .sign("https://vod." + region + ".aliyuncs.com/", "GET", common, query);
        AliyunErrorCode error;
        try {
            String response = HttpClientUtil.doHttpGet(url);
            if (!TextUtils.isEmpty(response)) {
                JSONObject o = new JSONObject(response);
                if (!o.has("Code")) return o;
                sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(), o.optString("Message"), o.optString("RequestId"));
                return null;
            }
            error = AliyunErrorCode.ALIVC_ERR_DATA_ERROR;
        } catch (JSONException e) {
            error = AliyunErrorCode.ALIVC_ERR_DATA_ERROR;
        } catch (Exception e) {
            error = AliyunErrorCode.ALIVC_ERR_NO_NETWORK;
        }
        sendFailResult(error.getCode(), error.getDescription(context), "");
        return null;
    }
}
