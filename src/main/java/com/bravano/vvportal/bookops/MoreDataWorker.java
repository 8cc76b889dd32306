/*
 * Loads a batch of books from JSON on the executor and broadcasts the result. A caller-given
 * suffix is added to the action name so each screen can listen for its own result. Both database
 * connections are opened around the parse and closed in finally.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;

/**
 * 更多数据获取入口
 */
public class MoreDataWorker {

    /**
     * 获取 更多图书
     *
     * @param param 广播名后缀
     * @param json
     */
    public static void fetchMoreData(final String param, final String json) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
                Object result;
                try {
                    // The result must be Serializable, or the cast in broadcastMoreSuccess throws.
                    // Because that call is inside the try, the exception becomes a fail broadcast
                    // with code 0.
                    result = ResponseParser.loadBooks(connection, connection2, json);
                    broadcastMoreSuccess(result, param);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastMoreFail(0, param);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }

        });
    }

    private static void broadcastMoreFail(int errorCode, String param) {
        // The suffix is appended as is: param "_new" gives "more_fail_new", and a null param gives
        // "more_failnull" through string concatenation.
        Intent intent = new Intent("more_fail" + param);
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void broadcastMoreSuccess(Object books, final String param) {
        Intent intent = new Intent("more_success" + param);
        intent.putExtra("key_worker_data", (Serializable) books);
        BroadcastSender.sendBroadcast(intent);
    }
}
