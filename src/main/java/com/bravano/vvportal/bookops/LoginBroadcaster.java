/*
 * Starts a background login and turns its outcome, and later login and logout events, into local
 * broadcasts. loginInBackground saves the user through ResponseParser on the executor, then
 * broadcasts success with the returned value or failure with code 0. broadcastLogin and logout run
 * on the calling thread and resume downloads for a logged-in member before broadcasting. The type
 * checks read the app type from the application's config.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.Map;

/**
 * 登录及其回调 入口类
 */
public class LoginBroadcaster {
    /**
     * 后台登录，结果以广播通知
     */
    public static void loginInBackground(final Map<String, String> paramMap, final String url, final String login, final String pwd) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    // The returned int is sent as the user id in key_worker_data. Any result that
                    // does not throw, including 0 or a negative value, takes the success path.
                    int result = ResponseParser.saveUser(connection, url, paramMap);
                    broadcastLoginSuccess(result, login, pwd);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // 0 is the only error code sent from this class.
                    broadcastLoginFail(0);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private static void broadcastLoginSuccess(int userId, String login, String pwd) {
        Intent intent = new Intent();
        intent.putExtra("key_worker_data", userId);
        intent.putExtra("key_login_account", login);
        intent.putExtra("key_login_pwd", pwd);
        // A non-empty password sends the account-login action. A null or empty pwd sends the
        // third-party action and adds the kick-member flag set to true.
        if (!TextUtils.isEmpty(pwd)) {
            intent.setAction("login_worker_success");
        } else {
            intent.setAction("third_login_success");
            intent.putExtra("key_is_third_kick_member", true);
        }
        BroadcastSender.sendBroadcast(intent);
    }

    public static void broadcastLoginFail(int errorCode) {
        Intent intent = new Intent();
        intent.setAction("login_worker_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    public static void logout() {
        // Downloads are resumed only for a logged-in member id above 0. A null instance is checked
        // here before the member is read.
        if (VVPApplication.instance != null && VVPApplication.instance.user != null && VVPApplication.instance.user.id > 0) {
            DownloadDispatcher.resumeDownload(VVPApplication.instance.user.id);
        }

        Intent intent = new Intent();
        intent.setAction("logout_success");
        BroadcastSender.sendBroadcast(intent);
    }

    public static void broadcastLogin() {
        Intent intent = new Intent();
        String eventName;
        // Same resume guard as in logout, so downloads resume only for a member id above 0.
        if (VVPApplication.instance != null && VVPApplication.instance.user != null && VVPApplication.instance.user.id > 0) {
            DownloadDispatcher.resumeDownload(VVPApplication.instance.user.id);
        }
        // The flag selects which action is sent and is cleared in both branches. A later login
        // therefore sends login_success unless the flag is set again, while viewerLoggedIn records
        // which branch ran.
        if (VVPApplication.instance.loginFromViewer) {
            eventName = "viewer_login_success";
            VVPApplication.instance.viewerLoggedIn = true;
            VVPApplication.instance.loginFromViewer = false;
        } else {
            eventName = "login_success";
            VVPApplication.instance.viewerLoggedIn = false;
            VVPApplication.instance.loginFromViewer = false;
        }
        intent.setAction(eventName);
        // The broadcast goes out before the sync and the bookshelf load below are started.
        BroadcastSender.sendBroadcast(intent);
        if (VVPApplication.instance.user != null) {
            WorkerResultBroadcaster.runSyncFinish(false, VVPApplication.instance.user.id, null, true, 0, false, 0);
        }
        // The member's purchases on the server (72946) are kept here; "bs_success" tells the screens.
        BookshelfWorker.loadRemoteData(null, null);
    }

    public static boolean isType3() {
        // All four type checks return false when instance is null. isOtherType is true for any
        // other value, e.g. 0 or 4.
        return VVPApplication.instance != null && VVPApplication.instance.appConfig.appType == 3;
    }

    public static boolean isType2() {
        return VVPApplication.instance != null && VVPApplication.instance.appConfig.appType == 2;
    }

    public static boolean isType1() {
        return VVPApplication.instance != null && VVPApplication.instance.appConfig.appType == 1;
    }

    public static boolean isOtherType() {
        return VVPApplication.instance != null && VVPApplication.instance.appConfig.appType != 2 && VVPApplication.instance.appConfig.appType != 3 && VVPApplication.instance.appConfig.appType != 1;
    }
}
