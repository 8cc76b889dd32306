/*
 * Loads the app's identity and configuration at startup. It first tries local sources: stored app
 * info, and a token triple from DemoTool. When those are missing, it starts server requests on the
 * application executor. Each network callback hands its response to a second executor task, which
 * opens the main database, applies the response through ResponseParser and closes the connection
 * in finally. Async outcomes never return to the caller. They arrive as broadcasts whose action is
 * a fixed prefix plus a caller-supplied suffix. Shared state is the user, defaultAppInfo and
 * executor fields on VVPApplication.instance.
 */
package com.bravano.vvportal.startup;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.database.AppIdentityProvider;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.message.IntValue;
import com.bravano.vvportal.message.StringValue;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.File;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public final class AppInitHelper {
    /**
     * Assumes loadAppInfo returns at least two slots. Returns true when either slot holds an
     * AppInfo, and prefers slot 0 for user. When both are null it returns false, and it starts
     * requestAppInfo only if both actions are non-null. The outcome of that request arrives later
     * as a broadcast.
     */
    public static boolean initAppInfo(DbConnection conn, String successAction, String failAction) {
        boolean b = false;

        AppInfo[] array = AppIdentityProvider.getInstance().loadAppInfo(conn);

        if (array[0] != null || array[1] != null) {
            if (array[0] != null) {
                VVPApplication.instance.user = array[0];
            } else {
                VVPApplication.instance.user = array[1];
            }
            // defaultAppInfo always takes slot 1, even when user came from slot 0; e.g. {A, null}
            // gives user A and defaultAppInfo null.
            VVPApplication.instance.defaultAppInfo = array[1];
            b = true;

        } else {
            // 开启异步访问APP INFO
            if (successAction != null && failAction != null) {
                AppInitHelper.requestAppInfo(successAction, failAction);
            }
        }

        return b;

    }

    /**
     * Only a three-element result counts; any other length returns false without a request. Flag
     * "0" saves the identity to preferences and the database, then returns true. Any other flag
     * returns false and, when both actions are non-null, calls requestMember. successAction fills
     * its URL parameter and curSimpleTime is passed as decimal text.
     */
    public static boolean initMember(DbConnection conn, String successAction, long curSimpleTime, String failAction) {
        boolean b = true;
        String[] tokenArray = DemoTool.socialELeBlanc(VVPApplication.instance, false);

        if (tokenArray.length == 3) {
            String appCode = tokenArray[0];
            String appKey = tokenArray[1];
            String isExist = tokenArray[2];
            if (isExist.equals("0")) {
                AppPreferences.saveAppIdentity(appCode, appKey);
                AppIdentityProvider.getInstance().saveIdentity(conn);

                // Queued only after both saves. An exception here is only logged and cannot change
                // the true already chosen for the caller.
                VVPApplication.instance.executor.execute(() -> {
                    try {
                        ResponseParser.ensureDeviceIds();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                });
            } else {
                b = false;
                //开启异步请求用户Token
                if (successAction != null && failAction != null) {
                    requestMember(successAction, appCode, appKey, String.valueOf(curSimpleTime), failAction);
                }
            }
        } else {
            b = false;
        }

        return b;
    }

    /**
     * File.delete returns false rather than throwing when it cannot remove the entry, and that
     * result is ignored here.
     */
    private static void deleteSystemFile() {
        // 删除系统文件
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
        if (dir.exists()) {
            dir.delete();
        }
    }

    /**
     * A callback failure and an exception while starting the GET both end in the app-info fail
     * broadcast.
     */
    public static void requestToken(String tokenUrl, String action) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ServerApi.getAsync(tokenUrl, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response, Map<String, String> headers) {
                        checkAppInfo(response, action, headers);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        broadcastAppInfoFail(action);
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastAppInfoFail(action);
            }
        });
    }

    /**
     * Runs on a new executor task rather than inside the callback. Only a result of exactly 1
     * counts as success; any other value or an exception sends the fail broadcast.
     */
    private static void checkAppInfo(String str, String action, Map<String, String> headers) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection conn = DbConnectionManager.getInstance().openDatabase();
            try {
                int result = ResponseParser.applyAppInfo(conn, str, headers);
                if (result == 1) {
                    broadcastAppInfoSuccess(action);
                } else {
                    broadcastAppInfoFail(action);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastAppInfoFail(action);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Checks connectivity first, so an offline device gets net-fail without a request. Every
     * failure path here reports net-fail, and exceptions are not logged.
     */
    private static void requestMember(String ctxTokenUrl, String appCode, String appKey, String simpleCurTime, String action) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                boolean isNetworkConnected = ServerApi.isNetworkConnected();
                if (!isNetworkConnected) {
                    broadcastNetFail(action);
                } else {
                    ServerApi.postAsync(appKey, appCode, ctxTokenUrl, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> headers) {
                            submitMember(headers, response, appCode, appKey, simpleCurTime, action);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            broadcastNetFail(action);
                        }
                    });
                }
            } catch (Exception e) {
                broadcastNetFail(action);
            }
        });
    }

    /**
     * A result other than 1 calls deleteSystemFile before the server-fail broadcast. An exception
     * sends server-fail without that deletion.
     */
    private static void submitMember(Map<String, String> headers, String str, String appCode, String appKey, String simpleCurTime, String action) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection conn = DbConnectionManager.getInstance().openDatabase();
            try {
                int result = ResponseParser.applyAppConfig(conn, headers, str, appCode, appKey, simpleCurTime);
                if (result == 1) {
                    AppPreferences.setNotVersion22(true);
                    broadcastTokenSuccess(action);
                } else {
                    deleteSystemFile();
                    broadcastServerFail(action);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastServerFail(action);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * The first parameter is the fetch target. Every outcome, success or failure, is broadcast
     * with failAction as the suffix.
     */
    private static void requestAppInfo(String action, String failAction) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                boolean isNetworkConnected = ServerApi.isNetworkConnected();
                if (!isNetworkConnected) {
                    broadcastNetFail(failAction);
                } else {
                    ServerApi.fetchAsync(action, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> headers) {
                            loadMemberInfo(response, failAction, headers);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            broadcastNetFail(failAction);
                        }
                    });
                }
            } catch (Exception e) {
                broadcastNetFail(failAction);
            }
        });
    }

    /**
     * Both fields are set to the parsed object before the null check, so a null result clears user
     * and defaultAppInfo before server-fail is sent.
     */
    private static void loadMemberInfo(String str, String failAction, Map<String, String> headers) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection conn = DbConnectionManager.getInstance().openDatabase();
            try {
                VVPApplication.instance.user = ResponseParser.loadUser(conn, str, headers);

                VVPApplication.instance.defaultAppInfo = VVPApplication.instance.user;

                if (VVPApplication.instance.user == null) {
                    broadcastServerFail(failAction);
                } else {
                    broadcastMemberSuccess(failAction);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastServerFail(failAction);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        });
    }

    // 当服务器两次调用时间间隔小于1小时，则不调用服务器
    public static void refreshAppInfo(String action, String failAction) {
        // Both the offline case and the throttle report through the app-info fail broadcast, so
        // listeners cannot tell them from a failed fetch.
        boolean isNetworkConnected = ServerApi.isNetworkConnected();
        if (!isNetworkConnected) {
            broadcastAppInfoFail(failAction);
        } else {
            long lastTime = AppPreferences.getAppInfoFetchTime();
            long curTime = System.currentTimeMillis();

            // lastTime is compared in seconds; e.g. a stored 1000000 and a current 1002000000 ms
            // gives 1002000 - 1000000 = 2000 < 3600, so no request is made.
            if ((curTime / 1000L - lastTime) < 3600) {
                broadcastAppInfoFail(failAction);
            } else {
                requestToken(action, failAction);
            }
        }
    }

    /**
     * Each helper appends the suffix to a fixed prefix; e.g. "Main" gives
     * "app_init_token_successMain". A null suffix becomes the text "null".
     */
    private static void broadcastTokenSuccess(String action) {
        Intent intent = new Intent("app_init_token_success" + action);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastMemberSuccess(String action) {
        Intent intent = new Intent("app_init_member_success" + action);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastServerFail(String action) {
        Intent intent = new Intent("app_init_server_fail" + action);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastNetFail(String action) {
        Intent intent = new Intent("app_init_net_fail" + action);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastAppInfoSuccess(String action) {
        Intent intent = new Intent("app_get_app_info_success" + action);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastAppInfoFail(String action) {
        Intent intent = new Intent("app_get_app_info_fail" + action);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Returns 5 only when AppTypeCheck.isTypeThree accepts openType and type is 0; otherwise
     * openType comes back unchanged.
     */
    public static int resolveOpenType(int openType, int type) {
        int finalOpenType = openType;

        if (AppTypeCheck.isTypeThree(openType) && type == 0) {
            finalOpenType = 5;
        }

        return finalOpenType;
    }

    /**
     * A non-empty path posts a StringValue of localRootUrl + "/" + path. An empty or null path, or
     * an exception, posts IntValue(-1), so subscribers must handle both event types.
     */
    public static void initFromServer(String textCode) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection conn = DbConnectionManager.getInstance().openDatabase();
            try {
                String str = ResponseParser.getShareUrl(conn, textCode);
                if (!TextUtils.isEmpty(str)) {
                    String localURL = VVPApplication.instance.appConfig.localRootUrl + "/" + str;
                    EventBus.getDefault().post(new StringValue(localURL));
                } else {
                    EventBus.getDefault().post(new IntValue(-1));
                }
            } catch (Exception e) {
                EventBus.getDefault().post(new IntValue(-1));
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        });
    }
}
