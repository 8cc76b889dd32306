/*
 * Drives the QQ third-party login and reports each outcome as a broadcast. loginWithQq moves to
 * the executor, authorizeQq loads the token into the Tencent client and asks for the profile, and
 * fetchQqUserInfo reads nickname, avatar URL, province and gender and downloads the avatar.
 * loadCityCode turns the province into an index and posts the login upload, and loginWithServer
 * parses the reply into a kick, phone-binding, success or failure broadcast. A successful login
 * passes through saveLoginUser, which records the user in the database and in the application's
 * user fields.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.RequestData;
import com.bravano.vvportal.api.RequestFactory;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.holder.item.ObjectHolder;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.util.BroadcastSender;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginHelper {

    // 通知：按钮可以使用
    public static void broadcastSetButtonEnabled() {
        // These three notifications carry no extras; listeners react to the action alone.
        Intent intent = new Intent("third_login_set_btn_true");
        BroadcastSender.sendBroadcast(intent);
    }

    // 通知：第三方登录成功
    public static void broadcastLoginSuccess() {
        Intent intent = new Intent("third_login_success");
        BroadcastSender.sendBroadcast(intent);
    }

    // 通知：第三方登录失败
    public static void broadcastLoginFail() {
        Intent intent = new Intent("third_login_fail");
        BroadcastSender.sendBroadcast(intent);
    }

    // 通知：绑定手机
    private static void broadcastLoginBindPn(AppInfo user) {
        Intent intent = new Intent("third_login_bind_pn");
        // The bind and kick broadcasts both carry the AppInfo under key_worker_data.
        intent.putExtra("key_worker_data", user);
        BroadcastSender.sendBroadcast(intent);
    }

    // 通知：挤号
    private static void broadcastLoginForKick(AppInfo user) {
        Intent intent = new Intent("third_login_kick_member");
        intent.putExtra("key_worker_data", user);
        BroadcastSender.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */

    // 执行：用户保存（第三方）
    public static void saveLoginUser(DbConnection connection, AppInfo user) {
        // The connection must already be open; loginWithServer owns it and closes it after this
        // returns. The database update comes first, then the async save, then the application's
        // user is replaced and applied.
        BookDao.getInstance().onUserLogin(connection, user.id);
        DbTaskRunner.saveDownloadTaskAsync(user);
        VVPApplication.instance.user = user;
        VVPApplication.instance.applyUser(user);
    }

    // 执行：QQ登录
    public static void loginWithQq(final Tencent tencent, final ObjectHolder holder) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Any exception while reading the token, such as a holder value that is not a
                    // JSONObject, ends in a failure broadcast.
                    authorizeQq(tencent, holder);
                } catch (Exception e) {
                    broadcastLoginFail();
                    ErrorLogger.log(e);
                }
            }
        });
    }

    // QQ授权
    private static void authorizeQq(final Tencent tencent, ObjectHolder obj) {
        // optString yields an empty string for a missing key, so absent fields are passed on as
        // empty rather than throwing.
        JSONObject value = ((JSONObject) obj.value);
        String openId = value.optString("openid");
        String accessToken = value.optString("access_token");
        String expires = value.optString("expires_in");
        tencent.setOpenId(openId);
        tencent.setAccessToken(accessToken, expires);
        UserInfo info = new UserInfo(VVPApplication.instance, tencent.getQQToken());
        // The profile request is asynchronous; error and cancel both end in the same failure
        // broadcast as an exception.
        info.getUserInfo(new IUiListener() {

            @Override
            public void onComplete(Object response) {
                fetchQqUserInfo(response, tencent);
            }

            @Override
            public void onError(UiError e) {
                broadcastLoginFail();
            }

            @Override
            public void onCancel() {
                broadcastLoginFail();
            }
        });
    }

    // 获取QQ用户信息
    private static void fetchQqUserInfo(Object response, final Tencent tencent) {
        // Back onto the executor, since the avatar download below does network I/O.
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String openId = tencent.getOpenId();
                    JSONObject jsonObject = (JSONObject) response;
                    String name = jsonObject.optString("nickname");
                    String figureUrl = jsonObject.optString("figureurl_qq_2");
                    // The province field is what loadCityCode receives as its cityName.
                    String fig = jsonObject.optString("province");
                    int authSex = parseGenderCode(jsonObject.optString("gender"));

                    Bitmap bitmap = null;
                    if (!TextUtils.isEmpty(figureUrl)) {
                        // An empty avatar URL, or a download that fails, leaves bitmap null and
                        // the login continues without it.
                        bitmap = downloadBitmap(figureUrl);
                    }

                    loadCityCode(fig, openId, name, authSex, bitmap);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail();
                }
            }
        });
    }

    private static void loadCityCode(String cityName, final String openId, final String name, final int authSex, final Bitmap bitmap) throws JSONException {
        // Stays 1 when the province is empty or not found in the resource array.
        int authId = 1;
        if (!TextUtils.isEmpty(cityName)) {
            String[] provinces = VVPApplication.instance.getResources().getStringArray(R.array.province);

            for (int i = 0; i < provinces.length; i++) {
                if (cityName.equals(provinces[i])) {
                    // Indices are 1-based: a match at provinces[0] gives 1, at provinces[4] gives
                    // 5; the first match wins.
                    authId = i + 1;
                    break;
                }
            }
        }

        // authId is reassigned in the loop, so a final copy is needed for the anonymous callback
        // to capture.
        final int authIdLast = authId;

        // The 3 passed here is the same value handed on as authType in onSuccess.
        final RequestData requestData = RequestFactory.buildThirdLoginUpload(openId, 3, authId, authSex, name, bitmap, null, null, "72921");
        boolean success = ServerApi.request(requestData, new ResponseCallback() {

            @Override
            public void onSuccess(String rawResponse, Map<String, String> responseHeaders) {
                loginWithServer(responseHeaders, rawResponse, openId, 3, authIdLast, authSex, name, bitmap);
            }

            @Override
            public void onFailure(Throwable error) {
                if (ServerApi.handleCertificateError(error)) {
                    // A retry reuses the same request and callback, so the retry rule in
                    // handleCertificateError is the only bound on repeats.
                    ServerApi.request(requestData, this);
                } else {
                    broadcastLoginFail();
                }
            }
        });

        // A false return from request ends in the failure broadcast as well, apart from the
        // callback path.
        if (!success) {
            broadcastLoginFail();
        }
    }

    // 向服务器请求
    public static void loginWithServer(final Map<String, String> responseHeaders, final String rawResponse, final String openId, final int authType, final int authId, final int authSex, final String name, final Bitmap bitmap) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    Object[] temp = ResponseParser.loadUserWithStatus(connection, responseHeaders, rawResponse);
                    AppInfo user = (AppInfo) temp[0];
                    // loadUserWithStatus returns a two-element array: the user at index 0 and the
                    // status as an Integer at index 1.
                    int status = (Integer) temp[1];

                    // Status is checked before user, so 1216 and 4013 take precedence even when a
                    // user was parsed.
                    if (status == 1216) {
                        broadcastLoginForKick(user);
                    }
                    // 需要绑定手机号码(4013)
                    else if (status == 4013) {
                        // Built from the QQ data alone and stored, with the avatar, on the
                        // application instance before the bind broadcast is sent.
                        AppInfo user2 = new AppInfo(0, authType, authSex, 0L, 0.0, "", openId, name, "", "", "", "", authId, 0, 0L);
                        VVPApplication.instance.thirdUser = user2;
                        VVPApplication.instance.thirdUserLogo = bitmap;
                        broadcastLoginBindPn(user2);
                    } else if (user != null) {
                        loginQqSuc(connection, user);
                    } else {
                        broadcastLoginFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail();
                } finally {
                    // Closed only after saveLoginUser has used the connection in the success
                    // branch.
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // QQ登录成功
    private static void loginQqSuc(DbConnection connection, AppInfo user) {
        //保存用户信息
        saveLoginUser(connection, user);
        broadcastLoginSuccess();
    }

    // 解析性别代码
    private static int parseGenderCode(String gender) {
        // Compares against two string resources: a match with the first gives 1, with the second
        // 2, and anything else, including an empty string, gives 0.
        return gender.equals(VVPApplication.instance.getResources().getString(R.string.sts_15010)) ? 1 : (gender.equals(VVPApplication.instance.getResources().getString(R.string.sts_15013)) ? 2 : 0);
    }

    // 下载图片
    private static Bitmap downloadBitmap(String fileUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(fileUrl)).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, so callers get
            // null in that case too.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
