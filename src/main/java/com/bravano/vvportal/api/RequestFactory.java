/*
 * Builds the header maps and request bodies for the app's server API calls. Each build method
 * starts a JSON body from buildBaseObject, buildUserObject or buildUserIdObject, adds its own
 * fields, and serializes it. It then hands that string and a function code to putDeviceParams,
 * putUserSignedParams or putUserParams, all of which end in putSignedHeaders, where the X-*
 * entries are filled in. The methods share VVPApplication.instance state: the user, marketId and
 * requestSeq, which every header build increments and stores. There is also the static
 * timeZoneFormat. buildBaseObject reads VVPApplication.instance.user without a null check, so a
 * user object must exist before any body is built. The profile and third-party login uploads
 * return a RequestData that can also carry a logo image as an UploadFile.
 */
package com.bravano.vvportal.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.file.UploadFile;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    /**
     * Shared formatter with pattern "z", which renders the default time zone's short name for the
     * X-TZ header. It is static, so every header build uses this one instance.
     */
    private static SimpleDateFormat timeZoneFormat = new SimpleDateFormat("z", Locale.CHINA);

    /**
     * Returns a RequestData even when nothing is sent. If buildProfileObject yields null, the
     * result keeps the empty path and null params given to the constructor. That happens for an
     * unknown type, an empty birthday string or an empty nickname. Otherwise the body is signed
     * through putUserSignedParams with function code 72918.
     */
    public static RequestData buildProfileUpdate(int type, Object targetObject) throws JSONException {
        JSONObject profileObject = buildProfileObject(type, targetObject);
        RequestData requestData = new RequestData("", null, null, null);
        if (profileObject != null) {
            HashMap<String, String> params = new HashMap<>();
            String dataStr = profileObject.toString();
            putUserSignedParams(params, dataStr, "72918");
            requestData.setParams(params);
            // type 4 uploads the cached logo file
            if (type == 4) {
                attachLogoFromFile(requestData);
            }
        }
        return requestData;
    }

    /**
     * Builds a third-party login body with the user-signed headers and the given function code.
     * code and pn go into the body only when non-empty. The logo goes in as a PNG under key
     * "logo". If logo is null, the files map stays empty but the tag is still "logo".
     */
    public static RequestData buildThirdLoginUpload(String thirdUserToken, int userType, int province,
                                                    int sex, String nickName, Bitmap logo, String phone, String code,
                                                    String functionCode) throws JSONException {
        JSONObject baseObj = buildBaseObject();
        baseObj.put("thirdUserToken", thirdUserToken);
        baseObj.put("userType", userType);
        baseObj.put("province", province);
        baseObj.put("sex", sex);
        baseObj.put("nickname", nickName);
        if (!TextUtils.isEmpty(code)) {
            baseObj.put("code", code);
        }
        if (!TextUtils.isEmpty(phone)) {
            baseObj.put("pn", phone);
        }

        HashMap<String, String> params = new HashMap<>();
        String dataStr = baseObj.toString();
        putUserSignedParams(params, dataStr, functionCode);

        HashMap<String, UploadFile> files = new HashMap<>();
        encodeLogo(logo, files);

        return new RequestData("", params, files, "logo");
    }

    private static String longToString(long l) {
        return String.valueOf(l);
    }

    /**
     * Returns socialESona applied to four values in this order: the logged-in token, the
     * socialEQuinn value, s and "2".
     */
    public static String buildSignature(String s) {
        return DemoTool.socialESona(new String[]{VVPApplication.instance.user.loginToken, DemoTool.socialEQuinn(), s, "2"});
    }

    /**
     * Builds the X-NO nonce used by putSignedHeaders. A new random UUID goes in as the second
     * element on each call, so two requests with the same timestamp still get different input
     * arrays.
     */
    private static String signWithUuid(String timeStamp, String appId, String userId) {
        String seq = UUID.randomUUID().toString();
        return DemoTool.socialESona(new String[]{VVPApplication.instance.user.loginToken,
                seq,
                timeStamp,
                appId,
                userId,
                DemoTool.socialETeemo(),
                "2",
                VVPApplication.instance.marketId
        });
    }

    /**
     * Builds the value passed as the first argument to socialECaitlyn for X-DT. It uses the nonce
     * already chosen for X-NO, so X-NO and X-DT stay tied to the same nonce and timestamp.
     */
    static String signWithTimestamp(String nonce, String timeStamp, String appId, String userId) {
        return DemoTool.socialESona(new String[]{VVPApplication.instance.user.loginToken,
                nonce,
                DemoTool.socialEQuinn(),
                timeStamp, appId, userId, DemoTool.socialETeemo(),
                "2",
                VVPApplication.instance.marketId
        });
    }

    /**
     * Sends "-1" for X-UID and X-UT because this call goes through putUserParams with fixed
     * placeholder ids rather than the signed-in user's id and type.
     */
    static HashMap<String, String> buildBaseRequest() throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        HashMap<String, String> params = new HashMap<>();
        putUserParams(params, "-1", "-1", jsonObject.toString(), "72902");
        return params;
    }

    static HashMap<String, String> buildUserRequest(int token) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72909");
        return params;
    }

    /**
     * The service ids go into the body as strings, as most numeric fields here do. The user fields
     * come from buildUserIdObject, so the userId argument is what is sent.
     */
    static HashMap<String, String> buildServiceRequest(int userId, int serviceId, int serviceType) throws JSONException {
        JSONObject jsonObject = buildUserIdObject(userId);
        jsonObject.put("serviceId", String.valueOf(serviceId));
        jsonObject.put("serviceType", String.valueOf(serviceType));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72930");
        return params;
    }

    /**
     * Pay request signed through putUserSignedParams (function 72942). All four numbers are sent
     * as strings; the item id key is "itemId" and the last one is "ip_id".
     */
    static HashMap<String, String> buildPayRequest(int payMethod, int itemId, int itemType, int ipId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("payMethod", String.valueOf(payMethod));
        jsonObject.put("itemId", String.valueOf(itemId));
        jsonObject.put("itemType", String.valueOf(itemType));
        jsonObject.put("ip_id", String.valueOf(ipId));
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72942");
        return params;
    }

    /**
     * onlyNode is encoded as "1" for true and "2" for false.
     */
    static HashMap<String, String> buildCategoryPageRequest(int channelId, int categoryId, int companyId, String companyIdentifier, int page, boolean onlyNode) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("categoryId", String.valueOf(categoryId));
        jsonObject.put("channelId", String.valueOf(channelId));
        jsonObject.put("companyId", String.valueOf(companyId));
        jsonObject.put("companyIdentifier", companyIdentifier);
        jsonObject.put("page", String.valueOf(page));
        if (onlyNode) {
            jsonObject.put("onlyNode", String.valueOf(1));
        } else {
            jsonObject.put("onlyNode", String.valueOf(2));
        }
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72908");
        return params;
    }

    static HashMap<String, String> buildSeriesPageRequest(int seriesId, String seriesIdentifier, int companyId, String companyIdentifier, int page) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("seriesId", String.valueOf(seriesId));
        jsonObject.put("seriesIdentifier", seriesIdentifier);
        jsonObject.put("companyId", String.valueOf(companyId));
        jsonObject.put("companyIdentifier", companyIdentifier);
        jsonObject.put("page", String.valueOf(page));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72906");
        return params;
    }

    /**
     * The book entry is wrapped in a one-element JSON array. That array is then stored as a string
     * value, so it appears escaped inside the outer body. Unlike most bodies here, bookId,
     * companyId and time inside the entry are JSON numbers, not strings.
     */
    static HashMap<String, String> buildBookTimeRequest(int bookId, String bookIdentifier, int companyId, String companyIdentifier, long time) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject jsonObject0 = new JSONObject();
        jsonObject0.put("bookId", bookId);
        jsonObject0.put("bookIdentifier", bookIdentifier);
        jsonObject0.put("companyId", companyId);
        jsonObject0.put("companyIdentifier", companyIdentifier);
        jsonObject0.put("time", time);
        array.put(jsonObject0);

        // The outer body carries the signed-in user's fields, and "list" holds the serialized
        // array built above.
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("list", array.toString());
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72934");
        return params;
    }

    static HashMap<String, String> buildBookIdRequest(int bookId, String bookIdentifier, String companyIdentifier) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("companyIdentifier", companyIdentifier);
        jsonObject.put("bookIdentifier", bookIdentifier);
        jsonObject.put("bookId", String.valueOf(bookId));
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72935");
        return params;
    }

    static HashMap<String, String> buildTimeRequest(long time, int userId) throws JSONException {
        JSONObject jsonObject = buildUserIdObject(userId);
        jsonObject.put("time", String.valueOf(time));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72926");
        return params;
    }

    /**
     * time is always sent as "0" here; only pageId and relOtherAppId vary.
     */
    static HashMap<String, String> buildPageRequest(String pageId, int relOtherAppId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("time", "0");
        jsonObject.put("pageId", pageId);
        jsonObject.put("relOtherAppId", String.valueOf(relOtherAppId));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72903");
        return params;
    }

    /**
     * Device registration body from buildDeviceObject. It is signed through putUserParams with
     * "-1" for X-UID and X-UT, so it does not depend on the user's id or type.
     */
    static HashMap<String, String> buildDeviceRequest(String deviceToken, String oldToken) throws JSONException {
        JSONObject jsonObject = buildDeviceObject(deviceToken, oldToken);
        HashMap<String, String> params = new HashMap<>();
        putUserParams(params, "-1", "-1", jsonObject.toString(), "72901");
        return params;
    }

    /**
     * Unlike buildLoginOnlyRequest, this goes through putDeviceParams. It therefore takes the
     * default auth and crypt path in putSignedHeaders. user_type carries loginMode as a string.
     */
    static HashMap<String, String> buildLoginRequest(String account, String password, int loginMode, String deviceToken) throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        jsonObject.put("user_login_token", deviceToken);
        jsonObject.put("user_type", String.valueOf(loginMode));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72920");
        return params;
    }

    /**
     * isLogin decides two things: whether the body has the user fields from buildUserObject, and
     * whether the old password is sent under "old". With isLogin false, only account and the new
     * password are added to the base fields.
     */
    static HashMap<String, String> buildPasswordChangeRequest(String account, String oldPassword, String newPassword, boolean isLogin) throws JSONException {
        JSONObject jsonObject;
        if (isLogin) {
            jsonObject = buildUserObject();
        } else {
            jsonObject = buildBaseObject();
        }
        jsonObject.put("account", account);
        jsonObject.put("password", newPassword);
        if (isLogin) {
            jsonObject.put("old", oldPassword);
        }
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72917");
        return params;
    }

    /**
     * Pairs each book id key with the entry for the same key in companyIdentifiers. If that key is
     * missing there, org.json's put with a null value leaves c_idf out of that entry. Entry order
     * follows HashMap iteration, not insertion order. The array is stored as a string under
     * book_key_str.
     */
    static HashMap<String, String> buildBookKeyRequest(HashMap<String, String> bookIds, HashMap<String, String> companyIdentifiers) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        JSONArray array = new JSONArray();
        for (String id : bookIds.keySet()) {
            String bookIdentifier = bookIds.get(id);
            String companyIdentifier = companyIdentifiers.get(id);
            JSONObject jsonObject0 = new JSONObject();
            jsonObject0.put("b_id", id);
            jsonObject0.put("b_idf", bookIdentifier);
            jsonObject0.put("c_idf", companyIdentifier);
            array.put(jsonObject0);
        }
        jsonObject.put("book_key_str", array.toString());
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72940");
        return params;
    }

    /**
     * isService is a JSON number, 1 or 0, and picks which fields are sent. String.valueOf on a
     * null itemIdentifier or itemTitle sends the four-character text "null", not an absent field.
     */
    static HashMap<String, String> buildServiceOrderRequest(boolean isService, int serviceId, int serviceType, int itemType, int itemId, String itemIdentifier, String itemTitle) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        if (isService) {
            jsonObject.put("isService", 1);
            jsonObject.put("serviceId", String.valueOf(serviceId));
            jsonObject.put("serviceType", String.valueOf(serviceType));
        } else {
            jsonObject.put("isService", 0);
            jsonObject.put("itemType", String.valueOf(itemType));
            jsonObject.put("itemId", String.valueOf(itemId));
            jsonObject.put("itemIdentifier", String.valueOf(itemIdentifier));
            jsonObject.put("itemTitle", String.valueOf(itemTitle));
        }
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72943");
        return params;
    }

    /**
     * nerf is encoded as "2" for true and "1" for false. appCompanyId comes from the signed-in
     * user, while companyId is the argument, so the two can differ.
     */
    static HashMap<String, String> buildSeriesNerfRequest(boolean nerf, int seriesId, String seriesIdentifier, int companyId, String companyIdentifier) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("seriesId", String.valueOf(seriesId));
        jsonObject.put("seriesIdentifier", seriesIdentifier);
        jsonObject.put("companyId", String.valueOf(companyId));
        jsonObject.put("appCompanyId", String.valueOf(VVPApplication.instance.user.companyId));
        jsonObject.put("companyIdentifier", companyIdentifier);
        if (nerf) {
            jsonObject.put("nerf", String.valueOf(2));
        } else {
            jsonObject.put("nerf", String.valueOf(1));
        }
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72905");
        return params;
    }

    /**
     * Same encoding as buildSeriesNerfRequest: nerf true gives "2", false gives "1". appCompanyId
     * is again the signed-in user's company.
     */
    static HashMap<String, String> buildBookNerfRequest(boolean nerf, String companyIdentifier, String bookIdentifier, int bookId, int companyId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("companyId", String.valueOf(companyId));
        jsonObject.put("companyIdentifier", companyIdentifier);
        jsonObject.put("appCompanyId", String.valueOf(VVPApplication.instance.user.companyId));
        jsonObject.put("bookId", String.valueOf(bookId));
        jsonObject.put("bookIdentifier", bookIdentifier);
        if (nerf) {
            jsonObject.put("nerf", String.valueOf(2));
        } else {
            jsonObject.put("nerf", String.valueOf(1));
        }
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72904");
        return params;
    }

    /**
     * Puts the bitmap into files under "logo" as PNG bytes. The quality value 100 has no effect
     * for lossless PNG. A null logo leaves files unchanged. Any exception is logged and the entry
     * is not added, so the caller still sends the request without the image.
     */
    private static void encodeLogo(Bitmap logo, HashMap<String, UploadFile> files) {
        if (logo != null) {
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream();
                logo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                UploadFile file = new UploadFile("logo", stream.toByteArray());
                files.put("logo", file);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the cached head image byte by byte through a buffered stream into memory. If the file
     * does not exist, requestData is left as it was. If reading throws an IOException, an empty
     * files map and the "logo" tag are still set.
     */
    private static void attachLogoFromFile(RequestData requestData) {
        File logoFile = FileCacheUtil.getHeadImgFile();
        if (logoFile.exists()) {
            HashMap<String, UploadFile> hashMap = new HashMap<>();
            ByteArrayOutputStream outputStream = null;
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(logoFile));
                outputStream = new ByteArrayOutputStream();
                int i;
                while ((i = inputStream.read()) != -1) {
                    outputStream.write(i);
                }

                UploadFile file = new UploadFile("logo", outputStream.toByteArray());
                hashMap.put("logo", file);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            requestData.setFiles(hashMap);
            requestData.setTag("logo");
        }
    }

    private static void putParam(Map<String, String> requestParams, String key, String value) {
        requestParams.put(key, value);
    }

    /**
     * Uses the socialESivir and socialELux values as auth and crypt types. With both equal to
     * those values, putSignedHeaders sets X-NO to "-1" and X-AS to "", and puts data into X-DT
     * unchanged.
     */
    private static void putParamWithDefaults(Map<String, String> requestParams, String userId, String userType, String data, String functionCode) {
        putSignedHeaders(requestParams, userId, userType,
                DemoTool.socialESivir(), DemoTool.socialELux(), data, functionCode);
    }

    /**
     * Fills every X-* entry for one request. A single currentTimeMillis value feeds both X-TS and
     * X-TZ, and the same timestamp string goes into every signature built below. X-NO, X-AS and
     * X-DT depend on whether authType and cryptType equal the socialESivir and socialELux values.
     */
    private static void putSignedHeaders(Map<String, String> requestParams, String userId, String userType, String authType, String cryptType, String data, String functionCode) {
        try {
            long now = System.currentTimeMillis();
            String timeStamp = longToString(now);

            // The same number is sent as appId in buildBaseObject and buildDeviceObject, so
            // X-APPID and the body agree.
            String appId = String.valueOf(1526448599);
            putParam(requestParams, "X-APPID", appId);
            putParam(requestParams, "X-UID", userId);
            putParam(requestParams, "X-UT", userType);
            putParam(requestParams, "X-VER", DemoTool.socialETeemo());
            putParam(requestParams, "X-OS", "2");
            putParam(requestParams, "X-MK", VVPApplication.instance.marketId);

            putParam(requestParams, "X-TS", timeStamp);
            putParam(requestParams, "X-TZ", timeZoneFormat.format(new Date(now)));
            putParam(requestParams, "X-TK", VVPApplication.instance.user.loginToken);
            putParam(requestParams, "X-AT", authType);
            putParam(requestParams, "X-CT", cryptType);

            // sends the current sequence number, then stores the incremented one
            putParam(requestParams, "X-SEQ", String.valueOf(VVPApplication.instance.requestSeq++));
            AppPreferences.setSeq(VVPApplication.instance.requestSeq);

            putParam(requestParams, "X-F", functionCode);
            String nounce = "-1";
            // The nonce stays "-1" only when both types match their default values. If either
            // differs, a UUID-based value from signWithUuid is used, and the X-AS and X-DT values
            // below are computed from that same nonce.
            if (!authType.equals(DemoTool.socialESivir()) || !cryptType.equals(DemoTool.socialELux())) {
                nounce = signWithUuid(timeStamp, appId, userId);
            }
            putParam(requestParams, "X-NO", nounce);
            // X-AS is always present. It is empty for the default auth type and otherwise holds
            // buildSignedValue over the nonce, timestamp, app id and user id.
            if (!authType.equals(DemoTool.socialESivir())) {
                putParam(requestParams, "X-AS", buildSignedValue(nounce, timeStamp, appId, userId));
            } else {
                putParam(requestParams, "X-AS", "");
            }
            if (!cryptType.equals(DemoTool.socialELux())) {
                // The socialECaitlyn result is URL-encoded as UTF-8 before it goes into X-DT.
                // Every Java platform supports UTF-8, so the catch below is not reached in
                // practice.
                String sign_result = DemoTool.socialECaitlyn(signWithTimestamp(nounce, timeStamp, appId, userId), data);
                putParam(requestParams, "X-DT", URLEncoder.encode(sign_result, "UTF-8"));
            } else {
                // On the default crypt path, socialEDee is called with the app, device key and
                // login token before X-DT is set. Nothing it returns is used, and X-DT gets the
                // raw JSON string.
                DemoTool.socialEDee(VVPApplication.instance, VVPApplication.instance.user.deviceKey, VVPApplication.instance.user.loginToken, false);
                putParam(requestParams, "X-DT", data);
            }
        } catch (UnsupportedEncodingException e) {
            // sneakyThrow never returns normally. The throw keyword only lets the compiler see
            // that this path ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Same element layout as signWithTimestamp, except the first element comes from
     * socialECassiopeia on the app instance instead of the login token, and the third is
     * socialEVayne. The result becomes X-AS.
     */
    private static String buildSignedValue(String nonce, String timeStamp, String appId, String userId) {
        return DemoTool.socialESona(new String[]{DemoTool.socialECassiopeia(VVPApplication.instance),
                nonce,
                DemoTool.socialEVayne(),
                timeStamp,
                appId,
                userId,
                DemoTool.socialETeemo(),
                "2",
                VVPApplication.instance.marketId});
    }

    /**
     * Body with only the base and user fields, signed through putUserSignedParams with function
     * 72916.
     */
    static HashMap<String, String> buildSimpleUserRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72916");
        return params;
    }

    /**
     * Body from buildUserIdObject, so the given userId is sent rather than the signed-in user's
     * id. The headers still carry the signed-in user's id in X-UID.
     */
    static HashMap<String, String> buildUserIdRequest(int userId) throws JSONException {
        JSONObject jsonObject = buildUserIdObject(userId);
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72929");
        return params;
    }

    /**
     * newsId, service_type and action_type are sent as strings alongside the user fields.
     */
    static HashMap<String, String> buildNewsActionRequest(int newsId, int serviceType, int actionType) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("newsId", String.valueOf(newsId));
        jsonObject.put("service_type", String.valueOf(serviceType));
        jsonObject.put("action_type", String.valueOf(actionType));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72933");
        return params;
    }

    /**
     * Besides the user fields, it adds u_idf, the signed-in user's identifier, next to the book
     * and company identifiers.
     */
    public static HashMap<String, String> buildBookUserRequest(int bookId, String bookIdentifier, String companyIdentifier) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("b_id", String.valueOf(bookId));
        jsonObject.put("b_idf", bookIdentifier);
        jsonObject.put("c_idf", companyIdentifier);
        jsonObject.put("u_idf", VVPApplication.instance.user.identifier);

        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72936");
        return params;
    }

    /**
     * The seriesId string goes under "series" as given, with no conversion.
     */
    static HashMap<String, String> buildSeriesRequest(String seriesId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("series", seriesId);
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72911");
        return params;
    }

    /**
     * keyword is sent as given; companyId becomes a string.
     */
    static HashMap<String, String> buildSearchRequest(String keyword, int companyId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("keyword", keyword);
        jsonObject.put("companyId", String.valueOf(companyId));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72910");
        return params;
    }

    /**
     * Uses the base body without user fields, so it can be built before the user has an id. The
     * phone number goes under "account".
     */
    static HashMap<String, String> buildVerifyCodeRequest(String phone, String verifyCode) throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        jsonObject.put("account", phone);
        jsonObject.put("code", verifyCode);
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72913");
        return params;
    }

    /**
     * Same pairing rule as buildBookKeyRequest: a series id missing from companyIdentifiers gives
     * an entry without c_idf. The array is stored as a string under series_key_str.
     */
    static HashMap<String, String> buildSeriesKeyRequest(HashMap<String, String> seriesIds, HashMap<String, String> companyIdentifiers) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        JSONArray array = new JSONArray();
        for (String id : seriesIds.keySet()) {
            String seriesIdentifier = seriesIds.get(id);
            String companyIdentifier = companyIdentifiers.get(id);
            JSONObject jsonObject0 = new JSONObject();
            jsonObject0.put("s_id", id);
            jsonObject0.put("s_idf", seriesIdentifier);
            jsonObject0.put("c_idf", companyIdentifier);
            array.put(jsonObject0);
        }
        jsonObject.put("series_key_str", array.toString());
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72941");
        return params;
    }

    /**
     * Returns null for any type other than 0 to 4, and for an empty string in type 0 or 3. Types 0
     * and 3 cast targetObject to String, so another type of object there throws
     * ClassCastException. For type 0, a birthday that fails to parse falls back to the current
     * time. Example: "2000-01-01" on a device in UTC+8 parses to 946656000000 ms and is sent as
     * "946656000". Types 1 and 2 use String.valueOf, so an Integer 3 becomes "3".
     */
    private static JSONObject buildProfileObject(int type, Object targetObject) throws JSONException {
        long timeStampInSecond;
        String nickname;
        String stringValue;
        JSONObject jsonObject = null;
        switch (type) {
            case 0:
                stringValue = (String) targetObject;
                if (TextUtils.isEmpty(stringValue)) {
                    break;
                }
                Date date = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    date = sdf.parse(stringValue);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                long now = System.currentTimeMillis();
                long timeStamp = date != null ? date.getTime() : now;
                timeStampInSecond = timeStamp / 1000L;
                jsonObject = buildUserObject();
                jsonObject.put("birthday", String.valueOf(timeStampInSecond));
                break;
            case 1:
                jsonObject = buildUserObject();
                jsonObject.put("province", String.valueOf(targetObject));
                break;
            case 2:
                jsonObject = buildUserObject();
                jsonObject.put("sex", String.valueOf(targetObject));
                break;
            case 3:
                nickname = (String) targetObject;
                if (!TextUtils.isEmpty(nickname)) {
                    jsonObject = buildUserObject();
                    jsonObject.put("nickname", nickname);
                }
                break;
            case 4:
                jsonObject = buildUserObject();
                break;
        }
        return jsonObject;
    }

    /**
     * Reads the signed-in user directly for X-UID and X-UT.
     */
    private static void putDeviceParams(Map<String, String> requestParams, String data, String functionCode) {
        // Always takes the default auth and crypt path through putParamWithDefaults. The ids are
        // read from the signed-in user at the time of the call.
        putParamWithDefaults(requestParams, String.valueOf(VVPApplication.instance.user.id),
                String.valueOf(VVPApplication.instance.user.type), data, functionCode);
    }

    private static void putUserParams(Map<String, String> requestParams, String userId, String userType, String data, String functionCode) {
        // Passes socialEMissFortune and socialEAshe as auth and crypt types. Whenever these differ
        // from the socialESivir and socialELux values, putSignedHeaders adds a real nonce, fills
        // X-AS and encrypts X-DT.
        putSignedHeaders(requestParams, userId, userType, DemoTool.socialEMissFortune(),
                DemoTool.socialEAshe(), data, functionCode);
    }

    /**
     * Body with only the base and user fields, signed through putUserSignedParams with function
     * 72919.
     */
    static HashMap<String, String> buildAccountRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72919");
        return params;
    }

    /**
     * message_id is sent as a string next to the user fields.
     */
    static HashMap<String, String> buildMessageRequest(int messageId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("message_id", String.valueOf(messageId));
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72927");
        return params;
    }

    /**
     * source is sent under "code", signed with the user-signed headers.
     */
    static HashMap<String, String> buildCodeRequest(String source) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("code", source);
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72928");
        return params;
    }

    /**
     * Base body without user fields, with the phone under "account" and the action number as a
     * string.
     */
    static HashMap<String, String> buildActionRequest(String phone, int action) throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        jsonObject.put("account", phone);
        jsonObject.put("action", String.valueOf(action));
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72912");
        return params;
    }

    /**
     * Registration body: phone under "account" plus the password, added to the base fields only.
     */
    static HashMap<String, String> buildRegisterRequest(String phone, String password) throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        jsonObject.put("account", phone);
        jsonObject.put("password", password);
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72914");
        return params;
    }

    /**
     * Same ids as putDeviceParams, taken from the signed-in user. The difference is that the auth
     * and crypt types come from putUserParams.
     */
    private static void putUserSignedParams(Map<String, String> requestParams, String data, String functionCode) {
        putUserParams(requestParams, String.valueOf(VVPApplication.instance.user.id),
                String.valueOf(VVPApplication.instance.user.type), data, functionCode);
    }

    /**
     * Body with only the base and user fields, using the default headers with function 72925.
     */
    static HashMap<String, String> buildHomeRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72925");
        return params;
    }

    /**
     * mediaProviderId is sent as a string, signed through putUserSignedParams.
     */
    static HashMap<String, String> buildMediaRequest(int providerId) throws JSONException {
        JSONObject jsonObject = buildUserObject();
        jsonObject.put("mediaProviderId", String.valueOf(providerId));
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72944");
        return params;
    }

    /**
     * Sends account and password on the base body through the user-signed path. buildLoginRequest
     * sends the same fields on the default path.
     */
    static HashMap<String, String> buildLoginOnlyRequest(String account, String password) throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72915");
        return params;
    }

    /**
     * Returns null when no third-party user is stored, so callers must check the result. Otherwise
     * it forwards the stored third-party token, type, province, sex, nickname and logo, with
     * function 72922.
     */
    static RequestData buildDefaultRequest(String phone, String code) throws JSONException {
        if (VVPApplication.instance.thirdUser != null) {
            return buildThirdLoginUpload(
                    VVPApplication.instance.thirdUser.loginToken,
                    VVPApplication.instance.thirdUser.type,
                    VVPApplication.instance.thirdUser.provinceId,
                    VVPApplication.instance.thirdUser.sex,
                    VVPApplication.instance.thirdUser.nickname, VVPApplication.instance.thirdUserLogo,
                    phone, code, "72922");
        }
        return null;
    }

    /**
     * Body with only the base and user fields, signed through putUserSignedParams with function
     * 72931.
     */
    static HashMap<String, String> buildListRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72931");
        return params;
    }

    /**
     * The userId argument is sent even if it differs from the logged-in user. All three user
     * fields are skipped when no user is signed in.
     */
    private static JSONObject buildUserIdObject(int userId) throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        if (VVPApplication.instance.user != null) {
            jsonObject.put("userId", String.valueOf(userId));
            jsonObject.put("userIdentifier", VVPApplication.instance.user.identifier);
            jsonObject.put("userType", String.valueOf(VVPApplication.instance.user.type));
        }
        return jsonObject;
    }

    /**
     * Body with only the base and user fields, signed through putUserSignedParams with function
     * 72932.
     */
    static HashMap<String, String> buildDetailRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72932");
        return params;
    }

    /**
     * Device body built without buildBaseObject, so it has no company or user fields. deviceType
     * is "2" on a pad and "1" otherwise. screenSize is the diagonal as a decimal string. oldToken
     * is sent as an empty string whenever AppPreferences.isNotVersion22 returns true.
     */
    private static JSONObject buildDeviceObject(String deviceToken, String oldToken) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", deviceToken);
        jsonObject.put("os", "2");
        jsonObject.put("osEdition", VVPApplication.instance.user.osEdition);
        jsonObject.put("deviceType", DisplayUtil.isPad() ? "2" : "1");
        jsonObject.put("deviceModel", VVPApplication.instance.user.osEdition);
        jsonObject.put("screenSize",
                String.valueOf(DisplayUtil.getScreenDiagonalInches()));
        jsonObject.put("market", VVPApplication.instance.marketId);
        jsonObject.put("appId", String.valueOf(1526448599));
        jsonObject.put("oldToken", AppPreferences.isNotVersion22() ? "" : oldToken);
        jsonObject.put("v", DemoTool.socialETeemo());
        return jsonObject;
    }

    /**
     * Body with only the base and user fields, using the default headers with function 72944.
     */
    static HashMap<String, String> buildCollectRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putDeviceParams(params, jsonObject.toString(), "72944");
        return params;
    }

    /**
     * Body with only the base and user fields, signed through putUserSignedParams with function
     * 72946.
     */
    static HashMap<String, String> buildHistoryRequest() throws JSONException {
        JSONObject jsonObject = buildUserObject();
        HashMap<String, String> params = new HashMap<>();
        putUserSignedParams(params, jsonObject.toString(), "72946");
        return params;
    }

    /**
     * Fields every body starts with. The numeric ids are converted to strings, while identifiers,
     * marketId and the version value are sent as they are.
     */
    private static JSONObject buildBaseObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", VVPApplication.instance.user.loginToken);
        jsonObject.put("companyId", String.valueOf(VVPApplication.instance.user.companyId));
        jsonObject.put("companyIdentifier", VVPApplication.instance.user.companyIdentifier);
        jsonObject.put("appId", String.valueOf(1526448599));
        jsonObject.put("appIdentifier", VVPApplication.instance.user.appIdentifier);
        jsonObject.put("marketId", VVPApplication.instance.marketId);
        jsonObject.put("v", DemoTool.socialETeemo());
        return jsonObject;
    }

    /**
     * Adds userId, userIdentifier and userType from the signed-in user on top of the base fields.
     * All three are left out when the user is null.
     */
    private static JSONObject buildUserObject() throws JSONException {
        JSONObject jsonObject = buildBaseObject();
        if (VVPApplication.instance.user != null) {
            jsonObject.put("userId", String.valueOf(VVPApplication.instance.user.id));
            jsonObject.put("userIdentifier", VVPApplication.instance.user.identifier);
            jsonObject.put("userType", String.valueOf(VVPApplication.instance.user.type));
        }
        return jsonObject;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased at runtime.
        // The original checked exception therefore propagates unchanged without being declared.
        throw (T) thrown;
    }
}
