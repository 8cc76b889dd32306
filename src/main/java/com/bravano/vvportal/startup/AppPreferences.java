/*
 * Keeps the app's persistent settings in one private SharedPreferences file, with a typed getter
 * and setter per key. The getters supply defaults for missing keys, and some defaults are computed
 * at call time, such as the current time in seconds or a string resource. Server-driven settings
 * follow a fixed path. saveAppSettings and saveAppIdentity write every value and then pass the
 * same values to the application object. pushAppSettings and pushAppIdentity later read them back
 * and pass them along in the same order. A few flags are one-way: one method sets them and nothing
 * here reverses them.
 */
package com.bravano.vvportal.startup;

import android.content.Context;
import android.content.SharedPreferences;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;

public final class AppPreferences {
    /**
     * Loaded once when the class is first used, so VVPApplication.instance must already exist by
     * then. Setters that call commit() write to disk before returning. Setters that call apply()
     * update memory at once and write in the background, so a following read sees the new value
     * either way.
     */
    private static SharedPreferences prefs;

    static {
        // The file name is fixed and the mode private, so every getter and setter in this class
        // shares one store.
        prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE);
    }

    /**
     * Seconds, not milliseconds. With no stored value every call returns the current time, so an
     * unset stop time reads as now.
     */
    public static long getAppStopTime() {
        return prefs.getLong("app_stop_time", System.currentTimeMillis() / 1000);
    }

    /**
     * Same seconds-based default of the current time as the stop time.
     */
    public static long getStatisticSendTime() {
        return prefs.getLong("statistic_send_time", System.currentTimeMillis() / 1000);
    }

    public static int getStatisticSendCount() {
        return prefs.getInt("statistic_send_count", 0);
    }

    public static long getLastClickTime() {
        return prefs.getLong("last_click_time", 0);
    }

    /**
     * Null, not empty, when no market has been stored.
     */
    public static String getMarketFlag() {
        return prefs.getString("market_flag", null);
    }

    /**
     * True until disableRequestSsl runs; no method here stores true again.
     */
    public static boolean isRequestSsl() {
        return prefs.getBoolean("request_ssl", true);
    }

    public static void disableRequestSsl() {
        prefs.edit().putBoolean("request_ssl", false).apply();
    }

    public static String getLastSrcVersion() {
        return prefs.getString("last_src_version", "");
    }

    /**
     * False by default; setNotVersion22 is the only writer here.
     */
    public static boolean isNotVersion22() {
        return prefs.getBoolean("is_not_version_2_2", false);
    }

    public static long getCompanyTime() {
        return prefs.getLong("company_time", 0);
    }

    /**
     * Order is name, logo, tel, mail, matching setCompanyInfo. Each slot is an empty string when
     * unset, and the array itself is never null.
     */
    public static String[] getCompanyInfo() {
        String name = prefs.getString("company_name", "");
        String logo = prefs.getString("company_logo", "");
        String tel = prefs.getString("company_tel", "");
        String mail = prefs.getString("company_mail", "");
        return new String[]{name, logo, tel, mail};
    }

    /**
     * Rebuilds the application's settings from storage, using each getter's default where a key is
     * missing. The argument order must match updateAppSettings and stay the same as in
     * saveAppSettings.
     */
    public static void pushAppSettings() {
        int appType = getAppType();
        int scanShowState = getScanShowState();
        int msgShowState = getMsgShowState();
        int loginPageState = getLoginPageState();
        // Reads 2 once any save has happened, because setCategoryType always stores 2; it reads 1
        // only if nothing was ever stored.
        int categoryType = getCategoryType();
        String forceUpdateVersion = getForceUpdateVersion();
        String suggestUpdateVersion = getSuggestUpdateVersion();
        // Holds what saveAppSettings received as localAppVersionForAppMarket.
        int updateFlag = getUpdateFlag();
        String urlUpdate = getUpdateUrl();
        int recSearchState = getSearchStatus();
        String appRecSearchText = getSearchText();
        int appWebOpenStatus = getWebOpenStatus();
        // May be null when no host was ever stored.
        String appWebHost = getAppHtmlDomain();
        int appRelOtherId = getRelOtherAppId();
        int pageRelOtherId = getRelOtherPageId();
        int appChannelStatus = getAppChannelStatus();
        int companyRelOtherId = getRelOtherCompanyId();
        VVPApplication.instance.updateAppSettings(appType, scanShowState, msgShowState, loginPageState, categoryType,
                forceUpdateVersion, suggestUpdateVersion, updateFlag, urlUpdate,
                recSearchState, appRecSearchText, appWebOpenStatus, appWebHost,
                appRelOtherId, pageRelOtherId, appChannelStatus, companyRelOtherId);
    }

    /**
     * Reloads into the application the identity pair saved by saveAppIdentity, with empty strings
     * when unset.
     */
    public static void pushAppIdentity() {
        String is = getAppIs();
        String ts = getAppTs();
        VVPApplication.instance.updateAppIdentity(is, ts);
    }

    /**
     * Empty strings when unset, for both parts of the identity.
     */
    private static String getAppIs() {
        return prefs.getString("app_is", "");
    }

    private static String getAppTs() {
        return prefs.getString("app_ts", "");
    }

    /**
     * Defaults to 3 when unset; saveAppSettings, saveAppType and setAppType write it.
     */
    private static int getAppType() {
        return prefs.getInt("app_type", 3);
    }

    private static int getScanShowState() {
        return prefs.getInt("scan_show_state", 1);
    }

    private static int getMsgShowState() {
        return prefs.getInt("msg_show_state", 1);
    }

    private static int getLoginPageState() {
        return prefs.getInt("login_page_state", 1);
    }

    private static int getCategoryType() {
        return prefs.getInt("category_type", 1);
    }

    /**
     * Defaults to the string "-1" when unset; the suggested version below uses the same default.
     */
    private static String getForceUpdateVersion() {
        return prefs.getString("force_update_version", "-1");
    }

    private static String getSuggestUpdateVersion() {
        return prefs.getString("suggest_update_version", "-1");
    }

    /**
     * The three related-id getters default to -1 when unset.
     */
    private static int getRelOtherAppId() {
        return prefs.getInt("rel_other_app_id", -1);
    }

    private static int getRelOtherPageId() {
        return prefs.getInt("rel_other_page_id", -1);
    }

    private static int getAppChannelStatus() {
        return prefs.getInt("app_channel_status", 0);
    }

    private static int getRelOtherCompanyId() {
        return prefs.getInt("rel_other_company_id", -1);
    }

    public static int getPayMethodIndex() {
        return prefs.getInt("pay_method_index", 0);
    }

    public static void setPayMethodIndex(int index) {
        prefs.edit().putInt("pay_method_index", index).apply();
    }

    /**
     * Stores the colours as one string, e.g. 255, 240, 200 becomes "255_240_200", which
     * getBookBackgroundColors splits apart again.
     */
    public static void setBookBackgroundStr(int r, int g, int b) {
        String rgb = String.valueOf(r) + "_" + String.valueOf(g) + "_" + String.valueOf(b);
        prefs.edit().putString("book_background_str", rgb).apply();
    }

    /**
     * Writes each server-sent setting, then hands the same arguments to the application. The
     * application gets categoryType as passed while storage keeps 2, so a later pushAppSettings
     * hands over 2.
     */
    public static void saveAppSettings(int appType, int scanShowState, int msgShowState,
                                       int loginPageState, int categoryType,
                                       String forceUpdateVersion, String suggestUpdateVersion,
                                       int localAppVersionForAppMarket, String urlUpdate,
                                       int recSearchState, String appRecSearchText,
                                       int appWebOpenStatus, String appWebHost,
                                       int appRelOtherId, int pageRelOtherId,
                                       int appChannelStatus, int companyRelOtherId) {
        setAppType(appType);
        setScanShowState(scanShowState);
        setMsgShowState(msgShowState);
        setLoginPageState(loginPageState);
        setCategoryType(categoryType);
        // Both version strings are committed synchronously, in two separate writes.
        saveUpdateVersions(forceUpdateVersion, suggestUpdateVersion);
        // The market version value is kept under update_flag and read back by getUpdateFlag.
        setUpdateFlag(localAppVersionForAppMarket);
        setUpdateUrl(urlUpdate);
        saveSearchState(recSearchState, appRecSearchText);
        setWebOpenStatus(appWebOpenStatus);
        setAppHtmlDomain(appWebHost);
        setRelOtherAppId(appRelOtherId);
        setRelOtherPageId(pageRelOtherId);
        setAppChannelStatus(appChannelStatus);
        setRelOtherCompanyId(companyRelOtherId);
        VVPApplication.instance.updateAppSettings(appType, scanShowState, msgShowState, loginPageState, categoryType,
                forceUpdateVersion, suggestUpdateVersion, localAppVersionForAppMarket, urlUpdate,
                recSearchState, appRecSearchText, appWebOpenStatus, appWebHost,
                appRelOtherId, pageRelOtherId, appChannelStatus, companyRelOtherId);
    }

    /**
     * The key carries the service number, so service 3 uses "msg_time3"; getMsgTime reads the same
     * key with default 0.
     */
    public static void setMsgTime(int service, long curTime) {
        prefs.edit().putLong("msg_time" + service, curTime).apply();
    }

    /**
     * Two separate asynchronous writes, so the state and the text are not saved as one unit.
     */
    private static void saveSearchState(int recSearchState, String appRecSearchText) {
        prefs.edit().putInt("search_status", recSearchState).apply();
        prefs.edit().putString("search_text", appRecSearchText).apply();
    }

    /**
     * Stored as given; getAppInfoFetchTime returns 0 until this runs.
     */
    public static void setAppInfoFetchTime(long time) {
        prefs.edit().putLong("get_app_info_time", time).apply();
    }

    public static void setPageRecName(String pageName) {
        // commit() blocks until written, unlike setAppInfoFetchTime above, which uses apply().
        prefs.edit().putString("page_rec_name", pageName).commit();
    }

    /**
     * Commits both values before telling the application, so a later pushAppIdentity returns the
     * same pair.
     */
    public static void saveAppIdentity(String is, String ts) {
        setAppIs(is);
        setAppTs(ts);
        VVPApplication.instance.updateAppIdentity(is, ts);
    }

    /**
     * All four fields go through one editor and one apply, so they are saved together;
     * getCompanyInfo reads them back in the same order.
     */
    public static void setCompanyInfo(String name, String logo, String tel, String mail) {
        prefs.edit().putString("company_name", name).putString("company_logo", logo)
                .putString("company_tel", tel).putString("company_mail", mail)
                .apply();
    }

    public static void setOpenTypeShowForce(boolean b) {
        prefs.edit().putBoolean("open_type_show_force", b).apply();
    }

    private static String getAppHtmlDomain() {
        return prefs.getString("app_html_domain", null);
    }

    private static int getWebOpenStatus() {
        return prefs.getInt("web_open_status", 1);
    }

    private static int getSearchStatus() {
        return prefs.getInt("search_status", 1);
    }

    private static String getSearchText() {
        return prefs.getString("search_text", "");
    }

    private static int getUpdateFlag() {
        return prefs.getInt("update_flag", 0);
    }

    private static String getUpdateUrl() {
        return prefs.getString("update_url", "");
    }

    public static int getVersion219Stuff() {
        return prefs.getInt("version_2_19_stuff", 0);
    }

    public static void setVersion219Stuff(int stuff) {
        prefs.edit().putInt("version_2_19_stuff", stuff).commit();
    }

    public static void setServerTime(long serverTime) {
        prefs.edit().putLong("server_time", serverTime).apply();
    }

    public static void setPageDisName(String disName) {
        prefs.edit().putString("page_dis_name", disName).commit();
    }

    private static void saveUpdateVersions(String forceUpdateVersion, String suggestUpdateVersion) {
        prefs.edit().putString("force_update_version", forceUpdateVersion).commit();
        prefs.edit().putString("suggest_update_version", suggestUpdateVersion).commit();
    }

    public static void setNotVersion22(boolean is) {
        prefs.edit().putBoolean("is_not_version_2_2", is).apply();
    }

    public static void setMobileNetworkState(int state) {
        prefs.edit().putInt("mobile_network_state", state).commit();
    }

    public static void setAppStartTime(long time) {
        prefs.edit().putLong("app_start_time", time).apply();
    }

    public static void setPageBsName(String name) {
        prefs.edit().putString("page_bs_name", name).commit();
    }

    /**
     * False until enableApp runs; nothing here sets it back to false.
     */
    public static boolean isAppEnable() {
        return prefs.getBoolean("app_enable", false);
    }

    public static void enableApp() {
        prefs.edit().putBoolean("app_enable", true).commit();
    }

    /**
     * getSeq returns 0 until a value is stored.
     */
    public static void setSeq(int seq) {
        prefs.edit().putInt("seq", seq).apply();
    }

    /**
     * getAppStopTime's default is the current time in seconds; a value stored here is returned as
     * given, with no unit conversion.
     */
    public static void setAppStopTime(long time) {
        prefs.edit().putLong("app_stop_time", time).apply();
    }

    public static void setPagePerName(String name) {
        prefs.edit().putString("page_per_name", name).commit();
    }

    public static void setDeviceDefaultOrientation(int orientation) {
        prefs.edit().putInt("device_default_orientation", orientation).apply();
    }

    /**
     * Kept in whatever unit the caller passes, while its getter's default is in seconds.
     */
    public static void setStatisticSendTime(long time) {
        prefs.edit().putLong("statistic_send_time", time).apply();
    }

    public static void setShownUpdateDialogVersion(String version) {
        prefs.edit().putString("shown_update_dialog_version", version).apply();
    }

    /**
     * Same one-way pattern: false until setBookMenuInfo stores true.
     */
    public static boolean isBookMenuInfo() {
        return prefs.getBoolean("book_menu_info", false);
    }

    public static void setBookMenuInfo() {
        prefs.edit().putBoolean("book_menu_info", true).commit();
    }

    public static void setPackagePage(int page) {
        prefs.edit().putInt("package_page", page).apply();
    }

    public static void setShownUpdateDialogLocalVersion(String localVersion) {
        prefs.edit().putString("shown_update_dialog_local_version", localVersion).apply();
    }

    public static void setLastClickTime(long time) {
        prefs.edit().putLong("last_click_time", time).apply();
    }

    /**
     * Defaults to 2 when no state has been stored.
     */
    public static int getMobileNetworkState() {
        return prefs.getInt("mobile_network_state", 2);
    }

    public static long getMsgTime(int service) {
        return prefs.getLong("msg_time" + service, 0);
    }

    public static void setCompanyTime(long time) {
        prefs.edit().putLong("company_time", time).apply();
    }

    /**
     * getOldVersion falls back to the running version name when this was never called.
     */
    public static void setOldVersion(String app_version_name) {
        prefs.edit().putString("old_version", app_version_name).apply();
    }

    /**
     * Read back by getViewerMenuPage with a caller-given default.
     */
    public static void setViewerMenuPage(int page) {
        prefs.edit().putInt("viewer_menu_page", page).apply();
    }

    public static void setCurVersion(String app_version_name) {
        prefs.edit().putString("cur_version", app_version_name).apply();
    }

    /**
     * Turns the "r_g_b" string back into three ints, e.g. "255_240_200" gives {255, 240, 200}.
     * Returns null when the string does not split into exactly three parts, which includes the
     * unset case, where the default has no underscore.
     */
    public static int[] getBookBackgroundColors() {
        String rgbStr = prefs.getString("book_background_str", "");
        String[] rgbs = rgbStr.split("_");

        int[] colors = null;
        try {
            if (rgbs.length == 3) {
                colors = new int[rgbs.length];
                for (int i = 0; i < rgbs.length; i++) {
                    colors[i] = Integer.parseInt(rgbs[i]);
                }
            }
        } catch (NumberFormatException e) {
            // A part that is not a number is logged here and not rethrown, so callers never see
            // the parse error.
            ErrorLogger.log(e);
        }
        return colors;
    }

    /**
     * The caller supplies the default, unlike getViewerEpubMenuPage, which falls back to 0.
     */
    public static int getViewerMenuPage(int defVaule) {
        return prefs.getInt("viewer_menu_page", defVaule);
    }

    /**
     * Falls back to a localized string resource when unset; the three other page-name getters
     * follow the same pattern with their own resources.
     */
    public static String getPageRecName() {
        return prefs.getString("page_rec_name", VVPApplication.instance.getString(R.string.sts_19012));
    }

    public static void setMarketFlag(String market) {
        prefs.edit().putString("market_flag", market).apply();
    }

    public static String getPageDisName() {
        return prefs.getString("page_dis_name", VVPApplication.instance.getString(R.string.sts_19023));
    }

    public static void setViewerEpubMenuPage(int pageIndex) {
        prefs.edit().putInt("viewer_epub_menu_page", pageIndex).apply();
    }

    public static void setLastSrcVersion(String src_version_name) {
        prefs.edit().putString("last_src_version", src_version_name).apply();
    }

    public static String getPageBsName() {
        return prefs.getString("page_bs_name", VVPApplication.instance.getString(R.string.sts_19007));
    }

    public static void setStatisticSendCount(int count) {
        prefs.edit().putInt("statistic_send_count", count).apply();
    }

    private static void setAppIs(String is) {
        prefs.edit().putString("app_is", is).commit();
    }

    public static String getPagePerName() {
        return prefs.getString("page_per_name", VVPApplication.instance.getString(R.string.sts_15023));
    }

    /**
     * Stores the type and updates the application's copy, without the rest of the settings.
     */
    public static void saveAppType(int appType) {
        setAppType(appType);
        VVPApplication.instance.updateAppType(appType);
    }

    private static void setAppTs(String ts) {
        prefs.edit().putString("app_ts", ts).commit();
    }

    public static int getSeq() {
        return prefs.getInt("seq", 0);
    }

    /**
     * Stores 2 and writes 2 straight into appConfig, so storage and the running config agree
     * without a full settings push.
     */
    public static void resetCategoryType(int shelfType) {
        setCategoryType(2);
        VVPApplication.instance.appConfig.categoryType = 2;
    }

    private static void setAppHtmlDomain(String appHomeHost) {
        prefs.edit().putString("app_html_domain", appHomeHost).apply();
    }

    public static int getDeviceDefaultOrientation() {
        return prefs.getInt("device_default_orientation", 0);
    }

    /**
     * Public direct setter that skips the application update done by saveAppType.
     */
    public static void setAppType(int appType) {
        prefs.edit().putInt("app_type", appType).commit();
    }

    private static void setUpdateUrl(String updateUrl) {
        prefs.edit().putString("update_url", updateUrl).commit();
    }

    public static String getShownUpdateDialogVersion() {
        return prefs.getString("shown_update_dialog_version", "");
    }

    private static void setScanShowState(int state) {
        prefs.edit().putInt("scan_show_state", state).commit();
    }

    public static String getShownUpdateDialogLocalVersion() {
        return prefs.getString("shown_update_dialog_local_version", "");
    }

    private static void setMsgShowState(int state) {
        prefs.edit().putInt("msg_show_state", state).commit();
    }

    private static void setLoginPageState(int userSet) {
        prefs.edit().putInt("login_page_state", userSet).commit();
    }

    public static boolean isOpenTypeShowForce() {
        return prefs.getBoolean("open_type_show_force", false);
    }

    public static long getAppInfoFetchTime() {
        return prefs.getLong("get_app_info_time", 0);
    }

    // The stored category type is always 2, whatever is passed in.
    private static void setCategoryType(int type) {
        prefs.edit().putInt("category_type", 2).apply();
    }

    public static int getPackagePage() {
        return prefs.getInt("package_page", 0);
    }

    private static void setRelOtherCompanyId(int companyRelOtherId) {
        prefs.edit().putInt("rel_other_company_id", companyRelOtherId).apply();
    }

    /**
     * Seconds since the epoch; the current time is returned while no server time has been stored.
     */
    public static long getServerTime() {
        return prefs.getLong("server_time", System.currentTimeMillis() / 1000);
    }

    private static void setRelOtherAppId(int appRelOtherId) {
        prefs.edit().putInt("rel_other_app_id", appRelOtherId).apply();
    }

    public static int getViewerEpubMenuPage(){
        return prefs.getInt("viewer_epub_menu_page", 0);
    }

    private static void setRelOtherPageId(int pageRelOtherId) {
        prefs.edit().putInt("rel_other_page_id", pageRelOtherId).apply();
    }

    private static void setAppChannelStatus(int appChannelStatus) {
        prefs.edit().putInt("app_channel_status", appChannelStatus).apply();
    }

    /**
     * One-way flag: setOldDbDeleted stores true and nothing here clears it.
     */
    public static boolean isOldDbDeleted() {
        return prefs.getBoolean("old_db_deleted", false);
    }

    public static void setOldDbDeleted() {
        prefs.edit().putBoolean("old_db_deleted", true).apply();
    }

    private static void setWebOpenStatus(int appWebOpenStatus) {
        prefs.edit().putInt("web_open_status", appWebOpenStatus).apply();
    }

    /**
     * Falls back to the running version name, or to an empty string when that name is null.
     */
    public static String getOldVersion() {
        return prefs.getString("old_version", VVPApplication.instance.appConfig.versionName == null ? "" : VVPApplication.instance.appConfig.versionName);
    }

    private static void setUpdateFlag(int localAppVersionForAppMarket) {
        prefs.edit().putInt("update_flag", localAppVersionForAppMarket).commit();
    }

    /**
     * Null, not empty, when no current version has been stored.
     */
    public static String getCurVersion() {
        return prefs.getString("cur_version", null);
    }

    /**
     * Same seconds-based current-time default as the stop and statistics times.
     */
    public static long getAppStartTime() {
        return prefs.getLong("app_start_time", System.currentTimeMillis() / 1000);
    }

    // Version of the purchase-record sync; syncRecords moves it to 2.
    public static int getRecordVersion() {
        return prefs.getInt("record_version", 1);
    }

    /**
     * Committed synchronously, so the new version is on disk when this returns.
     */
    public static void setRecordVersion(int version) {
        prefs.edit().putInt("record_version", version).commit();
    }

    // Login time (ms) kept for the signed-in user when the user is reloaded; now when unset.
    public static long getUserUpdateTime() {
        return prefs.getLong("user_update_time", System.currentTimeMillis());
    }

    /**
     * One-way flag set by setDeviceIdsCreated.
     */
    public static boolean hasDeviceIds() {
        return prefs.getBoolean("device_ids_created", false);
    }

    public static void setDeviceIdsCreated() {
        prefs.edit().putBoolean("device_ids_created", true).commit();
    }
}
