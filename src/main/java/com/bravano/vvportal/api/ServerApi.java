package com.bravano.vvportal.api;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.file.RequestHelper;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.util.BroadcastSender;

import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import io.reactivex.Observable;

import org.json.JSONException;

/**
 * The app's server: each call builds its keys with RequestFactory (X-F picks the function) and
 * posts them to the one base URL, appConfig.serverUrl. Callback calls go through Volley with the
 * keys as headers and answer on the main thread with the response headers (ResponseParser keys
 * its decryption on X-NO, X-TS, X-APPID and X-UID). Uploads and the Observable calls go through
 * api/file as multipart fields on the calling thread, and hand back the request's own keys.
 */
public class ServerApi {
    // Refresh interval of a cached answer when api_request holds none for it: one hour.
    private static final long DEFAULT_INTERVAL = 3600000L;

    /**
     * The base URL; a certificate failure (handleCertificateError) never turns https into plain
     * http.
     */
    static String url() {
        return VVPApplication.instance.appConfig.serverUrl;
    }

    private static void send(Object tag, Map<String, String> keys, final ResponseCallback callback) {
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JsonRequest request = new JsonRequest(Request.Method.POST, url(),
                body -> callback.onSuccess(body, headers), callback::onFailure, keys) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response.headers != null) {
                    headers.putAll(response.headers);
                }
                return super.parseNetworkResponse(response);
            }
        };
        request.setTag(tag);
        request.setShouldCache(false);
        VVPApplication.instance.addRequest(request);
    }

    private static Observable<Pair<String, Map<String, String>>> post(Map<String, String> keys) {
        return RequestHelper.postParams(url(), keys);
    }

    // A request that can't be built fails through the callback.
    private interface Keys {
        Map<String, String> build() throws JSONException;
    }

    private static void send(Object tag, Keys keys, ResponseCallback callback) {
        try {
            send(tag, keys.build(), callback);
        } catch (JSONException e) {
            callback.onFailure(e);
        }
    }

    private static Observable<Pair<String, Map<String, String>>> post(Keys keys) {
        try {
            return post(keys.build());
        } catch (JSONException e) {
            return Observable.error(e);
        }
    }

    /**
     * Sends a built upload (profile change, third-party login) as multipart fields with its file
     * part. False when there is nothing to send: the callback is then never called.
     */
    public static boolean request(RequestData data, final ResponseCallback callback) {
        if (data == null || data.getFields() == null) {
            return false;
        }
        data.setUrl(url());
        RequestHelper.post(data).subscribe(pair -> callback.onSuccess(pair.first, pair.second), callback::onFailure);
        return true;
    }

    /**
     * Binds a phone to the QQ user waiting in thirdUser (72922, ThirdLoginHelper.loginWithServer).
     * False when no QQ user waits: the callback is then never called.
     */
    public static boolean bindPhone(String phone, ResponseCallback callback) {
        try {
            return request(RequestFactory.buildDefaultRequest(phone, null), callback);
        } catch (JSONException e) {
            callback.onFailure(e);
            return true;
        }
    }

    // App settings (72932, ResponseParser.applyAppInfo).
    public static void getAsync(String tag, ResponseCallback callback) {
        send(tag, RequestFactory::buildDetailRequest, callback);
    }

    // Device registration (72901, ResponseParser.applyAppConfig).
    public static void postAsync(String deviceToken, String oldToken, String tag, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildDeviceRequest(deviceToken, oldToken), callback);
    }

    // The install's guest member (72902, ResponseParser.loadUser).
    public static void fetchAsync(String tag, ResponseCallback callback) {
        send(tag, RequestFactory::buildBaseRequest, callback);
    }

    // A channel page (72903, PageDataLoader).
    public static void requestPageData(String tag, String pageId, int relOtherAppId, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildPageRequest(pageId, relOtherAppId), callback);
    }

    // Signs in with an account and password (72915, LoginBroadcaster.loginInBackground).
    public static void login(String tag, String account, String password, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildLoginOnlyRequest(account, password), callback);
    }

    // Registers an account (72914, RegisterResultBroadcaster.runRegisterOne).
    public static void register(String tag, String account, String password, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildRegisterRequest(account, password), callback);
    }

    // Books matching a keyword (72910, SearchResultBroadcaster.runSearch).
    public static void search(String tag, String keyword, int companyId, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildSearchRequest(keyword, companyId), callback);
    }

    // A book's detail (72904, ResponseParser.parseBookDetail).
    public static void requestWithString(boolean nerf, int companyId, String companyIdentifier, String bookIdentifier,
                                         int bookId, String tag, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildBookNerfRequest(nerf, companyIdentifier, bookIdentifier, bookId, companyId), callback);
    }

    // A series' detail (72905, ResponseParser.parseSeriesResult).
    public static void request(boolean nerf, int seriesId, String seriesIdentifier, int companyId, String companyIdentifier,
                               String tag, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildSeriesNerfRequest(nerf, seriesId, seriesIdentifier, companyId, companyIdentifier), callback);
    }

    // A book's package description (72935, BookLoader).
    public static void fetchBook(int bookId, String bookIdentifier, String companyIdentifier, ResponseCallback callback) {
        send(null, () -> RequestFactory.buildBookIdRequest(bookId, bookIdentifier, companyIdentifier), callback);
    }

    // Whether a book changed since time (72934, ResponseParser.getFirstBookId).
    public static void fetchBookAt(int bookId, String bookIdentifier, int companyId, String companyIdentifier, long time,
                                   ResponseCallback callback) {
        send(null, () -> RequestFactory.buildBookTimeRequest(bookId, bookIdentifier, companyId, companyIdentifier, time), callback);
    }

    // Books by id, each with its company (72940, ResponseParser.checkBooks).
    public static void postForm(HashMap<String, String> bookIds, HashMap<String, String> companyIdentifiers,
                                ResponseCallback callback) {
        send(null, () -> RequestFactory.buildBookKeyRequest(bookIds, companyIdentifiers), callback);
    }

    // Series by id, each with its company (72941, ResponseParser.syncSeries).
    public static void uploadForm(HashMap<String, String> seriesIds, HashMap<String, String> companyIdentifiers,
                                  ResponseCallback callback) {
        send(null, () -> RequestFactory.buildSeriesKeyRequest(seriesIds, companyIdentifiers), callback);
    }

    // An order for a period of an item (72942, ResponseParser.parseOrder).
    public static void createOrder(String tag, int payMethod, int itemId, int itemType, int periodId, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildPayRequest(payMethod, itemId, itemType, periodId), callback);
    }

    // The member's paid orders (72946, ResponseParser.syncRecords).
    public static void fetchRecords(String tag, ResponseCallback callback) {
        send(tag, RequestFactory::buildHistoryRequest, callback);
    }

    // Covers and book ids of the series in seriesJson (72911, ResponseParser.syncSeriesBooks).
    public static void requestSeriesState(String tag, ResponseCallback callback, String seriesJson) {
        send(tag, () -> RequestFactory.buildSeriesRequest(seriesJson), callback);
    }

    // Activation codes, one or comma-joined (72928, ResponseParser.parseBuyStatus).
    public static void requestActivate(String code, ResponseCallback callback) {
        send(null, () -> RequestFactory.buildCodeRequest(code), callback);
    }

    // The member's messages since startTime (72926).
    public static void requestMessageList(String tag, int userId, long startTime, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildTimeRequest(startTime, userId), callback);
    }

    // The member's services (72929, ResponseParser.saveServiceList).
    public static void requestServiceList(String tag, int userId, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildUserIdRequest(userId), callback);
    }

    // A category's books, or with onlyNode its own alone (72908, MoreDataWorker).
    public static void requestCategoryBooks(String tag, int channelId, int categoryId, int companyId, String companyIdentifier,
                                            int page, boolean onlyNode, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildCategoryPageRequest(channelId, categoryId, companyId, companyIdentifier, page, onlyNode), callback);
    }

    // A page of a series' books (72906, MoreDataWorker).
    public static void requestSeriesBooks(String tag, int seriesId, String seriesIdentifier, int companyId, String companyIdentifier,
                                          int page, ResponseCallback callback) {
        send(tag, () -> RequestFactory.buildSeriesPageRequest(seriesId, seriesIdentifier, companyId, companyIdentifier, page), callback);
    }

    // The EPUB viewer's font (72931), read with ResponseParser.fetchDecoded.
    public static Observable<Pair<String, Map<String, String>>> fetchViewerFont() {
        return post(RequestFactory::buildListRequest);
    }

    // Media credentials for a provider (72944, ResponseParser.loadCredentials).
    public static Observable<Pair<String, Map<String, String>>> fetchMediaTest(int providerId) {
        return post(() -> RequestFactory.buildMediaRequest(providerId));
    }

    // The media downloader's private file (72944 unsigned, ResponseParser.getPrivateFile).
    public static Observable<Pair<String, Map<String, String>>> fetchMediaDownloadSetting() {
        return post(RequestFactory::buildCollectRequest);
    }

    /**
     * True when the failure is a certificate (TLS) failure met for the first time: the caller may
     * send again, once, to the same URL.
     */
    public static boolean handleCertificateError(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                if (AppPreferences.isRequestSsl()) {
                    AppPreferences.disableRequestSsl();
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) VVPApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the Wi-Fi-only rule holds network use back: connected other than by Wi-Fi while
     * the mobile network is not allowed (mobile network state 2).
     */
    public static boolean isWifiSyncAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI
                && AppPreferences.getMobileNetworkState() == 2;
    }

    /**
     * Applies the Wi-Fi-only rule: when it holds network use back, the no-Wi-Fi alert goes out
     * (force shows it again) and true is returned.
     */
    public static boolean trySyncOnWifi(boolean force) {
        if (isWifiSyncAllowed()) {
            BroadcastSender.sendNoWifiAlert(force);
            return true;
        }
        return false;
    }

    // Refresh interval of an api id (api_request), in ms.
    private static long interval(DbConnection conn, int apiId) {
        long interval = DEFAULT_INTERVAL;
        Cursor cursor = conn.query("api_request", new String[]{"api_interval_time"}, "api_id =?",
                new String[]{String.valueOf(apiId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            interval = cursor.getLong(0);
        }
        conn.closeCursor(cursor);
        return interval;
    }

    /**
     * Whether the answer cached for an api id (stamped by AppIdentityProvider.updateRefreshTime) is
     * older than its interval; never fetched counts as expired.
     */
    public static boolean isCacheExpired(DbConnection conn, int apiId) {
        long last = 0;
        Cursor cursor = conn.query("api_request", new String[]{"local_time"}, "api_id =?",
                new String[]{String.valueOf(apiId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            last = cursor.getLong(0);
        }
        conn.closeCursor(cursor);
        return System.currentTimeMillis() - last >= interval(conn, apiId);
    }

    /**
     * The same for a channel page of a target app (AppIdentityProvider.updateChannelRefreshTime),
     * with the interval of apiId.
     */
    public static boolean isCacheExpiredWithRange(DbConnection conn, int apiId, int pageId, int targetAppId) {
        long last = 0;
        Cursor cursor = conn.query("series_channel_api_time_new", new String[]{"time"}, "page_id =? AND target_app_id =?",
                new String[]{String.valueOf(pageId), String.valueOf(targetAppId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            last = cursor.getLong(0);
        }
        conn.closeCursor(cursor);
        return System.currentTimeMillis() - last >= interval(conn, apiId);
    }
}
