/*
 * Runs profile-edit and logout result handling on the application's executor and reports each
 * outcome as a broadcast Intent sent through BroadcastSender. requestEditInfo sends the request,
 * and on success hands the body to fetchEditInfoResult, which parses it into the database on
 * another executor task and then broadcasts "edit_info_success". Each failure along that path
 * broadcasts "edit_info_fail" instead. logoutInBackground parses a logout response the same way
 * and broadcasts "setting_logout_success" or "setting_logout_fail". Receivers tell outcomes apart
 * by action string and by the extras "key_worker_data", "key_worker_flag", "key_worker_data_2" and
 * "key_worker_error_code".
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.RequestData;
import com.bravano.vvportal.api.RequestFactory;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;
import java.util.Map;

public class WorkerBroadcaster {

    /**
     * This is a package-private entry point to the private logout-success broadcast.
     */
    static void notifyLogoutSuccess(int data) {
        sendLogoutSuccess(data);
    }

    private static void sendLogoutSuccess(int data) {
        Intent intent = new Intent();
        intent.setAction("setting_logout_success");
        intent.putExtra("key_worker_data", data);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Its only caller passes 0, so receivers get 0 under "key_worker_data" on failure.
     */
    private static void sendLogoutFail(int t) {
        Intent intent = new Intent();
        intent.setAction("setting_logout_fail");
        intent.putExtra("key_worker_data", t);
        BroadcastSender.sendBroadcast(intent);
    }


    /**
     * The first argument goes under the error-code key and the second under the flag key. For
     * example, sendEditInfoFail(0, 50, 7) sends error code 0, flag 50 and, because the flag is 50,
     * also 7 under "key_worker_data_2".
     */
    public static void sendEditInfoFail(int workerType, int workerFlag, int data) {
        Intent intent = new Intent();
        intent.setAction("edit_info_fail");
        intent.putExtra("key_worker_error_code", workerType);
        intent.putExtra("key_worker_flag", workerFlag);
        if (workerFlag == 50) {
            intent.putExtra("key_worker_data_2", data);
        }
        BroadcastSender.sendBroadcast(intent);
    }

    public static void requestEditInfo(final int workerFlag, final Object postData) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Building the request inside the try means a build failure is also reported
                    // as an edit failure.
                    RequestData request = RequestFactory.buildProfileUpdate(workerFlag, postData);
                    ServerApi.request(request, new ResponseCallback() {
                        @Override
                        public void onSuccess(String body, Map<String, String> headers) {
                            // Passing 50 as the type makes the success broadcast carry workerFlag
                            // under "key_worker_data_2", the same way the failure broadcasts do.
                            fetchEditInfoResult(50, body, workerFlag, headers);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // When handleCertificateError returns true, the same request is resent
                            // with this same callback. Any later failure therefore goes through
                            // this check again.
                            if (ServerApi.handleCertificateError(throwable)) {
                                try {
                                    ServerApi.request(request, this);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                    sendEditInfoFail(0, 50, workerFlag);
                                }
                            } else {
                                sendEditInfoFail(0, 50, workerFlag);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendEditInfoFail(0, 50, workerFlag);
                }
            }
        });
    }

    private static void fetchEditInfoResult(final int workerType, final String body, final int workerFlag, final Map<String, String> headers) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // openDatabase sits before the try, so closeDatabase in finally runs only after
                // the open has succeeded, and it runs whether parsing succeeds or throws.
                DbConnection dc = DbConnectionManager.getInstance().openDatabase();
                try {
                    int result = ResponseParser.updateUser(dc, body, headers);
                    sendEditInfoSuccess(result, workerType, workerFlag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendEditInfoFail(0, workerType, workerFlag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void sendEditInfoSuccess(Object data, int workerType, int workerFlag) {
        Intent intent = new Intent();
        intent.setAction("edit_info_success");
        // The cast selects the Serializable overload of putExtra, so data must be Serializable or
        // a ClassCastException is thrown. The int result from fetchEditInfoResult is autoboxed to
        // Integer, which qualifies.
        intent.putExtra("key_worker_data", (Serializable) data);
        // The parameter named workerType goes under "key_worker_flag". When it is 50, workerFlag
        // is sent as "key_worker_data_2".
        intent.putExtra("key_worker_flag", workerType);
        if (workerType == 50) {
            intent.putExtra("key_worker_data_2", workerFlag);
        }
        BroadcastSender.sendBroadcast(intent);
    }

    public static void logoutInBackground(final String body, final Map<String, String> headers) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dc = DbConnectionManager.getInstance().openDatabase();
                try {
                    // The parsed result goes out as the success data. Any exception from parsing
                    // becomes a logout-fail broadcast with 0.
                    int result = ResponseParser.checkAndClear(dc, body, headers);
                    notifyLogoutSuccess(result);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendLogoutFail(0);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

}
