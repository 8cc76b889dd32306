/*
 * Fetches play info for a video from the region's MTS endpoint using a signed GET request. The
 * key-based common parameters and the MtsParams query are signed by RequestSigner with the key
 * pair. The response JSON becomes a PlayInfoResult, or it is mapped to an error code. Each run
 * reports exactly one outcome, through sendSuccessResult or sendFailResult.
 */
package com.aliyun.vodplayer.request;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.core.data.remote.model.PlayInfoResult;
import com.aliyun.vodplayer.signature.RequestSigner;
import com.aliyun.vodplayer.signature.CommonParams;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.JsonUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MtsPlayInfoRequest extends BaseRequest {
    private static final String TAG = MtsPlayInfoRequest.class.getSimpleName();

    /**
     * Held weakly so the pending request does not keep the Context alive. get() can return null by
     * the time an error description is built.
     */
    private WeakReference<Context> contextRef;

    private String region;
    private String accessKeyId;
    private String accessKeySecret;

    private String videoId;
    private String sourceId;
    private String securityToken;
    private String format;
    private String encryptType;
    private String ciphertext;

    public MtsPlayInfoRequest(Context context, String region,
                              String videoId, String sourceId, String accessKeyId, String accessKeySecret, String securityToken,
                              String format, String encryptType, String ciphertext,
                              OnRequestListener listener) {
        super(context, listener);
        this.contextRef = new WeakReference<>(context);

        this.region = region;
        this.videoId = videoId;
        this.sourceId = sourceId;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.format = format;
        this.encryptType = encryptType;
        this.ciphertext = ciphertext;
    }

    @Override
    public void runInBackground() {

        CommonParams commonParams = new CommonParams(accessKeyId, accessKeySecret);
        MtsParams params = new MtsParams(videoId, sourceId, securityToken, format, encryptType, ciphertext);

        RequestSigner signer = new RequestSigner(accessKeyId, accessKeySecret);
        String url = "https://mts." + region + ".aliyuncs.com/";
        // sign combines the base URL, the method and both parameter sets into the URL that is
        // requested.
        url = signer.sign(url, "GET", commonParams.getParams(), params.toQuery());
        VcPlayerLog.d(TAG, "mts url = " + url);

        try {
            String response = HttpClientUtil.doHttpGet(url);

            VcPlayerLog.d(TAG, "mts response : " + response);
            // An empty body counts as a data error, and no request id is available to pass on.
            if (TextUtils.isEmpty(response)) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
                return;
            }

            JSONObject object = new JSONObject(response);
            String requestId = JsonUtil.getString(object, "RequestId");
            // A service error body is recognised only when it has both StatusCode and ResponseStr.
            // Its RequestId is passed to the listener.
            if (object.has("StatusCode") && object.has("ResponseStr")) {
                String camel = JsonUtil.getString(object, "ResponseStr");
                VcPlayerLog.e(TAG, " mts response error :  " + camel);
                sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getDescription(contextRef.get()), requestId);
                return;
            }

            sendSuccessResult(PlayInfoResult.fromJson(object), requestId);
        } catch (JSONException e) {
            // A body that is not valid JSON is reported as a data error.
            e.printStackTrace();
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
        } catch (Exception e) {
            // Any other failure, including those raised inside doHttpGet, is reported as no
            // network.
            e.printStackTrace();
            sendFailResult(AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(),
                    AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getDescription(contextRef.get()), "");
        }
    }
}
