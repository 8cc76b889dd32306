package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.model.AppInfo;

/**
 * The app's identity and its members in bookshelf.db: client_setting (app and company),
 * api_request and series_channel_api_time_new (refresh times), member (users), app and device
 * (tokens). The default member is the guest account (type 2) the server gives this install;
 * a signed-in member has another type and login status 1 while signed in.
 */
public class AppIdentityProvider {
    /**
     * Created eagerly; the class keeps no state besides this instance.
     */
    private static final AppIdentityProvider INSTANCE = new AppIdentityProvider();

    /**
     * The order matches the AppInfo constructor arguments in queryMember, read by index 0 to 14.
     */
    private static final String[] MEMBER_COLUMNS = {"member_id", "member_type", "member_gender",
            "member_birthday", "member_yue", "member_identifier", "member_login_token",
            "member_nickname", "member_account", "member_mobile", "member_mail", "member_logo_url",
            "member_province", "member_login_status", "member_login_time"};

    private AppIdentityProvider() {
    }

    public static AppIdentityProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Reads {app identifier, company identifier} and the company id from client_setting on the raw
     * database, as onUpgrade runs before any connection exists. Empty strings and 0 when unset.
     */
    public Pair<String[], Integer> queryAppIdentity(SQLiteDatabase db) {
        String appIdentifier = "";
        String companyIdentifier = "";
        int companyId = 0;
        // Only the first row is read.
        Cursor cursor = db.query("client_setting",
                new String[]{"app_identifier", "company_identifier", "company_id"},
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                appIdentifier = cursor.getString(0);
                companyIdentifier = cursor.getString(1);
                companyId = cursor.getInt(2);
            }
            cursor.close();
        }
        return new Pair<>(new String[]{appIdentifier, companyIdentifier}, companyId);
    }

    // client_setting holds one row: update it, or insert it the first time.
    private void saveClientSetting(DbConnection c, ContentValues cv) {
        // A null where-clause updates every row. The insert runs only on an empty table, and then
        // the row holds only the values in cv.
        if (c.update("client_setting", cv, null, null) == 0) {
            c.insert("client_setting", null, cv);
        }
    }

    public void saveAppConfig(DbConnection c, int type, String appIdentifier, int companyId,
                              String companyIdentifier, String coinName, String speedUrl, String shareUrl) {
        ContentValues cv = new ContentValues();
        cv.put("app_type", type);
        cv.put("app_identifier", appIdentifier);
        cv.put("company_id", companyId);
        cv.put("company_identifier", companyIdentifier);
        cv.put("coin_name", coinName);
        cv.put("speed_url", speedUrl);
        cv.put("share_url", shareUrl);
        saveClientSetting(c, cv);
    }

    /**
     * When no client_setting row exists yet, this creates one holding only the OSS url.
     */
    public void saveOssUrl(DbConnection c, String ossUrl) {
        ContentValues cv = new ContentValues();
        cv.put("speed_oss_url", ossUrl);
        saveClientSetting(c, cv);
    }

    /**
     * Stamps now (ms) as the last refresh of the api id.
     */
    public void updateRefreshTime(DbConnection c, int apiId) {
        ContentValues cv = new ContentValues();
        cv.put("local_time", System.currentTimeMillis());
        String[] args = {String.valueOf(apiId)};
        // When no row matches the api id, the insert adds api_id to the same values.
        if (c.update("api_request", cv, "api_id =?", args) == 0) {
            cv.put("api_id", apiId);
            c.insert("api_request", null, cv);
        }
    }

    /**
     * Stamps now (ms) as the last refresh of a channel page for a target app.
     */
    public void updateChannelRefreshTime(DbConnection c, int pageId, int targetAppId) {
        ContentValues cv = new ContentValues();
        cv.put("time", System.currentTimeMillis());
        String[] args = {String.valueOf(pageId), String.valueOf(targetAppId)};
        // Keyed by page and target app together; the insert adds both keys.
        if (c.update("series_channel_api_time_new", cv, "page_id =? AND target_app_id =?", args) == 0) {
            cv.put("page_id", pageId);
            cv.put("target_app_id", targetAppId);
            c.insert("series_channel_api_time_new", null, cv);
        }
    }

    private ContentValues toMemberValues(AppInfo user) {
        ContentValues cv = new ContentValues();
        cv.put("member_id", user.id);
        cv.put("member_type", user.type);
        cv.put("member_gender", user.sex);
        cv.put("member_birthday", user.birthday);
        cv.put("member_yue", user.balance);
        cv.put("member_identifier", user.identifier);
        cv.put("member_login_token", user.loginToken);
        cv.put("member_nickname", user.nickname);
        cv.put("member_account", user.account);
        cv.put("member_mobile", user.phone);
        cv.put("member_mail", user.mail);
        cv.put("member_logo_url", user.logoUrl);
        cv.put("member_province", user.provinceId);
        cv.put("member_login_status", user.status);
        cv.put("member_login_time", user.updateTime);
        return cv;
    }

    // One row per member id: replaced when present.
    private void saveMember(DbConnection c, AppInfo user) {
        // Delete then insert replaces the whole row and also covers a member not stored yet.
        c.delete("member", "member_id =?", new String[]{String.valueOf(user.id)});
        c.insert("member", null, toMemberValues(user));
    }

    // The newest member matching the selection, or null.
    private AppInfo queryMember(DbConnection c, String selection, String[] args) {
        AppInfo user = null;
        Cursor cursor = c.query("member", MEMBER_COLUMNS, selection, args, null, null,
                "member_login_time DESC");
        if (cursor != null && cursor.moveToFirst()) {
            user = new AppInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getLong(3), cursor.getDouble(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getString(9), cursor.getString(10), cursor.getString(11),
                    cursor.getInt(12), cursor.getInt(13), cursor.getLong(14));
        }
        c.closeCursor(cursor);
        return user;
    }

    /**
     * Saves the member who signed in; any other signed-in member is signed out.
     */
    public void saveAppInfo(DbConnection c, AppInfo user) {
        // Others are signed out first, then this member is written. That leaves at most this one
        // signed in, if user.status is 1.
        resetUserData(c);
        saveMember(c, user);
    }

    /**
     * Writes the member's profile over its stored row.
     */
    public void updateAppInfo(DbConnection c, AppInfo user) {
        // When no row has this id, nothing is written; nothing is inserted.
        c.update("member", toMemberValues(user), "member_id =?", new String[]{String.valueOf(user.id)});
    }

    /**
     * Signs the member out; the row stays.
     */
    public void removeAppInfo(DbConnection c, AppInfo user) {
        ContentValues cv = new ContentValues();
        cv.put("member_login_status", 0);
        c.update("member", cv, "member_id =?", new String[]{String.valueOf(user.id)});
    }

    /**
     * Returns {signed-in member, default member}, either null when not stored, each with the app
     * identity of client_setting, app and device.
     */
    public AppInfo[] loadAppInfo(DbConnection c) {
        AppInfo[] result = new AppInfo[2];
        // Signed in means not the guest type 2 and login status 1.
        result[0] = queryMember(c, "member_type !=? AND member_login_status =?", new String[]{"2", "1"});
        result[1] = loadUser(c);
        for (AppInfo info : result) {
            if (info != null) {
                // Both members get the same app identity and tokens.
                fillIdentity(c, info);
            }
        }
        return result;
    }

    private void fillIdentity(DbConnection c, AppInfo info) {
        Cursor cursor = c.query("client_setting",
                new String[]{"app_identifier", "company_id", "company_identifier"},
                null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            info.appIdentifier = cursor.getString(0);
            info.companyId = cursor.getInt(1);
            info.companyIdentifier = cursor.getString(2);
        }
        c.closeCursor(cursor);
        // Each token comes from the first row of its table, or null when the table is empty.
        info.appToken = queryToken(c, "app", "app_token");
        info.deviceToken = queryToken(c, "device", "device_token");
    }

    private String queryToken(DbConnection c, String table, String column) {
        String token = null;
        Cursor cursor = c.query(table, new String[]{column}, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            token = cursor.getString(0);
        }
        c.closeCursor(cursor);
        return token;
    }

    /**
     * Saves the default (guest) member this install got from the server; it takes the app's
     * identity kept here, as loadAppInfo's members do.
     */
    public void saveUser(DbConnection c, AppInfo user) {
        saveMember(c, user);
        // Runs after saveMember: the identity fills the passed object only. toMemberValues holds
        // no identity columns.
        fillIdentity(c, user);
    }

    /**
     * The default (guest) member, or null.
     */
    public AppInfo loadUser(DbConnection c) {
        return queryMember(c, "member_type =?", new String[]{"2"});
    }

    /**
     * Signs every signed-in member out.
     */
    public void resetUserData(DbConnection c) {
        ContentValues cv = new ContentValues();
        cv.put("member_login_status", 0);
        // Guest rows (type 2) keep their login status.
        c.update("member", cv, "member_type !=?", new String[]{"2"});
    }

    /**
     * Keeps the app's and device's tokens of VVPApplication.instance.user, each in one row
     * dated now and not yet sent (send_check 0).
     */
    public void saveIdentity(DbConnection c) {
        AppInfo info = VVPApplication.instance.user;
        // Nothing is saved while there is no current user.
        if (info == null) {
            return;
        }
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("app_token", info.appToken);
        cv.put("app_create_time", now);
        cv.put("send_check", 0);
        // Deleting first keeps a single row per table.
        c.delete("app", null, null);
        c.insert("app", null, cv);
        // The values are cleared so the app columns do not go into the device table.
        cv.clear();
        cv.put("device_token", info.deviceToken);
        cv.put("device_create_time", now);
        cv.put("send_check", 0);
        c.delete("device", null, null);
        c.insert("device", null, cv);
    }
}
