/*
 * Parses registration-related server responses on the application executor and reports each
 * outcome as a broadcast Intent. Each of the four run methods opens the shared database connection
 * and hands the raw response or URL plus headers to one ResponseParser method. On return it
 * broadcasts success carrying that method's int result; any exception is logged and becomes a
 * failure broadcast with error code 0. The flag picks the action name, and the database is closed
 * in finally so every path releases it.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;
import java.util.Map;

public class RegisterResultBroadcaster {

    // 失败：注册
    private static void sendRegisterFailure(int errorCode, int flag) {
        Intent intent = new Intent();

        // Flags 40, 41 and 45 share the step-one action, 43 is step two and 44 is the password
        // change; any other flag leaves the Intent without an action, though the extras are still
        // sent.
        if (flag == 40 || flag == 41 || flag == 45) {
            intent.setAction("register_one_fail");
        } else if (flag == 43) {
            intent.setAction("register_two_fail");
        } else if (flag == 44) {
            intent.setAction("register_modify_pass_fail");
        }

        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastSender.sendBroadcast(intent);
    }

    // 成功：注册
    private static void sendRegisterSuccess(Object data, int flag) {
        Intent intent = new Intent();

        // Same flag-to-action table as the failure path, so each step has a matching success and
        // fail action.
        if (flag == 40 || flag == 41 || flag == 45) {
            intent.setAction("register_one_success");
        } else if (flag == 43) {
            intent.setAction("register_two_success");
        } else if (flag == 44) {
            intent.setAction("register_modify_pass_success");
        }

        // The int result arrives autoboxed as Integer, which is Serializable, so this cast holds
        // for every caller in this class.
        intent.putExtra("key_worker_data", (Serializable) data);
        intent.putExtra("key_worker_flag", flag);
        BroadcastSender.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */

    // 执行：注册
    public static void runRegisterOne(final int flag, final String rawResponse, final Map<String, String> responseHeaders) {
        // Work runs on the shared executor, so the caller returns at once and learns the outcome
        // only through the broadcast.
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();

                try {
                    int responseCode = ResponseParser.checkResponse(connection, rawResponse, responseHeaders);
                    sendRegisterSuccess(responseCode, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendRegisterFailure(0, flag);
                } finally {
                    // Reached on success and on failure, so the connection opened above is
                    // released after the broadcast has been sent.
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：注册
    public static void runRegisterStep(final int flag, final String selectedUrl, final Map<String, String> responseHeaders) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();

                try {
                    // Same pattern as runRegisterOne, but the selected URL rather than a raw
                    // response body is handed to checkResponseCode.
                    int responseCode = ResponseParser.checkResponseCode(connection, selectedUrl, responseHeaders);
                    sendRegisterSuccess(responseCode, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendRegisterFailure(0, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：注册
    public static void runRegisterFinish(final int flag, final String selectedUrl, final Map<String, String> responseHeaders) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();

                try {
                    // refreshUser's int result becomes the success payload.
                    int responseCode = ResponseParser.refreshUser(connection, selectedUrl, responseHeaders);
                    sendRegisterSuccess(responseCode, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendRegisterFailure(0, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：注册
    public static void runRegisterVerify(final int flag, final String rawResponse, final Map<String, String> responseHeaders) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();

                try {
                    // Like the other three, a failure here is reported with code 0, so the
                    // broadcast does not carry the parser's own reason; only the logged exception
                    // does.
                    int responseCode = ResponseParser.checkResponseNoLogin(connection, rawResponse, responseHeaders);
                    sendRegisterSuccess(responseCode, flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendRegisterFailure(0, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }
}
