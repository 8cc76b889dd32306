/*
 * Turns server responses for service lists, activation, personal-centre data and message or
 * service syncs into broadcasts or EventBus events. The run methods move work onto the application
 * executor, open the database connection around a ResponseParser or ServerApi call and close it in
 * finally; an API result of 1 is treated as success. Activation takes two executor hops, first to
 * send the request and then, from its callback, to parse the reply, and reports through activate
 * broadcasts or through QrCodeHandler when a QR result is given. The two sync methods return
 * silently without network and post their outcome as EventBus events.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.QrCodeHandler;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class WorkerResultBroadcaster {

    // 广播：获取服务列表成功
    static void broadcastServiceSuccess() {
        // Package-private entry points delegate to private senders; the service success and
        // failure actions carry no extras.
        sendServiceSuccessIntent();
    }

    // 广播：获取服务列表失败
    static void broadcastServiceFailure() {
        sendServiceFailureIntent();
    }

    // 广播：获取服务列表成功
    private static void sendServiceSuccessIntent() {
        Intent intent = new Intent("get_service_success");
        BroadcastSender.sendBroadcast(intent);
    }

    // 广播：获取服务列表失败
    private static void sendServiceFailureIntent() {
        Intent intent = new Intent("get_service_fail");
        BroadcastSender.sendBroadcast(intent);
    }

    // 广播：激活成功
    static void broadcastActivateSuccess() {
        sendActivateSuccessIntent();
    }

    // 广播：激活失败
    static void broadcastActivateFailure(int apiResultCode) {
        // apiResultCode is passed through unchanged as bundle_key_api_result.
        sendActivateFailureIntent(apiResultCode);
    }

    // 广播：激活成功
    private static void sendActivateSuccessIntent() {
        Intent intent = new Intent("activate_success");
        BroadcastSender.sendBroadcast(intent);
    }

    // 广播：激活失败
    private static void sendActivateFailureIntent(int apiResultCode) {
        Intent intent = new Intent("activate_fail");
        intent.putExtra("bundle_key_api_result", apiResultCode);
        BroadcastSender.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */

    // 广播：个人中心
    public static void broadcastPersonalSuccess(int type, Object data) {
        Intent intent = new Intent();

        // Types 80, 81, 83 and 82 each select an action; any other type sends an Intent with no
        // action set.
        if (type == 80) {
            intent.setAction("personal_user_info_success");
        } else if (type == 81) {
            intent.setAction("personal_message_message_success");
        } else if (type == 83) {
            intent.setAction("personal_message_personal_success");
        } else if (type == 82) {
            intent.setAction("personal_buy_list_success");
        }

        intent.putExtra("key_worker_flag", type);
        // Within this class the data is an Integer, null or an ArrayList, all of which fit the
        // Serializable cast.
        intent.putExtra("key_worker_data", (Serializable) data);
        BroadcastSender.sendBroadcast(intent);
    }

    // 广播：个人中心
    public static void broadcastPersonalFailure(int apiResultCode, int type) {
        Intent intent = new Intent();

        if (type == 80) {
            intent.setAction("personal_user_info_fail");
        } else if (type == 81) {
            intent.setAction("personal_message_message_fail");
        } else if (type == 83) {
            intent.setAction("personal_message_personal_fail");
        } else if (type == 82) {
            intent.setAction("personal_buy_list_fail");
        }

        // Failure extras mirror the success ones, with the error code in place of data.
        intent.putExtra("key_worker_error_code", apiResultCode);
        intent.putExtra("key_worker_flag", type);
        BroadcastSender.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */

    // 执行：个人中心返回
    public static void runPersonalCheck(final int type, final String rawResponse, final Map<String, String> responseHeaders) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();

                try {
                    // saveUserInfo's result is not inspected; only an exception makes this a
                    // failure. The success payload is the boxed Integer 0.
                    ResponseParser.saveUserInfo(connection, rawResponse, responseHeaders);
                    broadcastPersonalSuccess(type, 0);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPersonalFailure(0, type);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }
    // 执行：个人同步
    public static void runPersonalSync(final int type, final int syncType, final String rawResponse) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();

                try {
                    int apiResult = ResponseParser.syncRecords(connection, rawResponse, syncType);
                    // Only a result of exactly 1 counts as success; every other value, like an
                    // exception, is reported with error code 0.
                    if (apiResult == 1) {
                        broadcastPersonalSuccess(type, null);
                    } else {
                        broadcastPersonalFailure(0, type);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPersonalFailure(0, type);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：个人中心返回
    public static void runPersonalRequest(final String rawResponse, final int type, final boolean isLoadLocal, final int flag, final int state) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    // Type 83 saves messages and broadcasts no data; type 81 loads announcements
                    // and sends them. Any other type parses and broadcasts nothing, though both
                    // connections are still closed.
                    if (type == 83) {
                        ResponseParser.saveMessages(connection, connection2, rawResponse, isLoadLocal, flag, state);
                        broadcastPersonalSuccess(type, null);
                    } else if (type == 81) {
                        ArrayList<Announcement> announcements = ResponseParser.loadMessages(connection, connection2, rawResponse, isLoadLocal, flag, state);
                        broadcastPersonalSuccess(type, announcements);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPersonalFailure(0, type);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：激活
    public static void runLoadQRIdRequest(final String activationCode, final int apiType, final int onceBookPageCount, final int onceBookPagePosition, final int reLoginTimes, final String selectedUrl, final String qrCodeJsonStr, final QRResult qrResultObj) {

        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The request is issued from this executor task and its callbacks fire later,
                    // so the database is opened only inside onSuccess.
                    ServerApi.requestActivate(activationCode, new ResponseCallback() {

                        @Override
                        public void onSuccess(String rawResponse, Map<String, String> responseHeaders) {

                            // Parsing is moved onto the executor again rather than done inside the
                            // callback.
                            VVPApplication.instance.executor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                                    try {
                                        int apiResult = ResponseParser.parseBuyStatus(connection, rawResponse, qrResultObj, true, null, null, responseHeaders);
                                        if (apiResult == 1) {
                                            // The book record is saved only when none of the three
                                            // page values is -1 and AppTypeCheck.isTypeThreeOrFive
                                            // returns true; the save itself is asynchronous.
                                            if (apiType != -1 && onceBookPageCount != -1 && onceBookPagePosition != -1 && AppTypeCheck.isTypeThreeOrFive()) {
                                                DbTaskRunner.saveBookRecordAsync(apiType, onceBookPageCount, onceBookPagePosition, reLoginTimes, selectedUrl, qrCodeJsonStr, null);
                                            }
                                            // With no QR result the plain activate broadcast is
                                            // used; otherwise the QR handler starts loading.
                                            if (qrResultObj == null) {
                                                broadcastActivateSuccess();
                                            } else {
                                                QrCodeHandler.startQrLoad(qrResultObj, true);
                                            }
                                        } else {
                                            if (qrResultObj == null) {
                                                // A non-1 result is forwarded as the failure code:
                                                // parseBuyStatus returning 3 sends activate_fail
                                                // with bundle_key_api_result 3.
                                                broadcastActivateFailure(apiResult);
                                            } else {
                                                QrCodeHandler.sendQrFail(qrResultObj, apiResult);
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                        //POST FAIL EVENT
                                        if (qrResultObj == null) {
                                            broadcastActivateFailure(0);
                                        } else {
                                            // Parse errors use Integer.MIN_VALUE on the QR path
                                            // and 0 on the plain path.
                                            QrCodeHandler.sendQrFail(qrResultObj, Integer.MIN_VALUE);
                                        }
                                    } finally {
                                        DbConnectionManager.getInstance().closeDatabase();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // Network failure is reported as a plain activation failure with code
                            // 0, or to the QR handler when qrResultObj is set.
                            if (qrResultObj == null) {
                                broadcastActivateFailure(0);
                            } else {
                                QrCodeHandler.sendQrFail(qrResultObj, Integer.MIN_VALUE);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastActivateFailure(0);
                }
            }
        });
    }

    public static void runGetServiceListRequest(final String rawResponse, final int returnBook) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    // returnBook is passed straight to saveServiceList; only a result of 1 sends
                    // get_service_success.
                    int apiResult = ResponseParser.saveServiceList(connection, rawResponse, returnBook);
                    if (apiResult == 1) {
                        broadcastServiceSuccess();
                    } else {
                        broadcastServiceFailure();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastServiceFailure();
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：同步信息广播
    public static void runSyncFinish(final boolean needSync, final int userId, final String selectedUrl, final boolean hasAnnounceState, final int announceState, final boolean isAnnouncePopUp, final int pageIndex) {
        // Without network the method returns at once and posts no event, so subscribers get
        // neither success nor failure.
        if (!ServerApi.isNetworkConnected())
            return;

        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    // When needSync is false the request is always made; when true, only if the
                    // cache check for type 4 reports expiry, and an unexpired cache posts nothing.
                    if (!needSync || ServerApi.isCacheExpired(connection, 4)) {
                        long startTime = AppPreferences.getMsgTime(userId);
                        // The connection is closed in finally once the request is issued; the
                        // callbacks do not use it.
                        ServerApi.requestMessageList(selectedUrl, userId, startTime, new ResponseCallback() {

                            @Override
                            public void onSuccess(String rawResponse, Map<String, String> responseHeaders) {
                                // The success event carries the raw response and every
                                // announcement parameter; the failure event keeps only
                                // announceState.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new PageOptions(true, rawResponse, hasAnnounceState, announceState, isAnnouncePopUp, userId, pageIndex));
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new PageOptions(false, announceState));
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception before or while issuing the request posts the same failure
                    // event as a network failure.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new PageOptions(false, announceState));
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Same flow as runSyncFinish but for the service list: cache type 9, with ResultEvent carrying
     * pushFinish, userId, a success flag and the raw response.
     */
    public static void broadcastServiceResult(boolean pushFinish, boolean needSync, int userId, String selectedUrl) {
        if (!ServerApi.isNetworkConnected())
            return;

        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    // needSync false forces the request; otherwise it runs only when the type-9
                    // cache has expired, and an unexpired cache posts nothing.
                    if (!needSync || ServerApi.isCacheExpired(connection, 9)) {
                        ServerApi.requestServiceList(selectedUrl, userId, new ResponseCallback() {

                            @Override
                            public void onSuccess(String rawResponse, Map<String, String> responseHeaders) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ResultEvent(pushFinish, userId, true, rawResponse));
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // Failure events carry a null response in place of the raw body.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ResultEvent(pushFinish, userId, false, null));
                            }
                        });
                    }
                } catch (Exception e) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ResultEvent(pushFinish, userId, false, null));
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }
}
