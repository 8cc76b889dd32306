/*
 * Runs two server-data syncs on the application executor and reports each outcome as a local
 * broadcast named by a fixed event string. Each task opens its database connections, hands them to
 * ResponseParser, and closes them in finally. The connections are released whether the parse
 * succeeds, returns a failure value or throws. Success and failure both end in sendIntent, which
 * wraps the event name in an Intent with no extras.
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

/**
 * 同步任务入口类
 */
public class BookWorkerBroadcaster {

    /**
     * 获取多个channel（一个页面下的）
     *
     * @param json 数据
     */
    public static void fetchPageData(final String json) {
        // The work runs off the calling thread, so the caller returns at once and learns the
        // result only from the broadcast.
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
                try {

                    // Both connections are opened before this call and closed in finally. The
                    // three numeric arguments are fixed here, whereas PageDataLoader.loadPage
                    // takes the same three from its caller.
                    int successCount = ResponseParser.loadChannelPages(connection, connection2, json, 8, 5, 1526448599);

                    // Only a return of exactly 1 counts as success; 0, 2 or a negative value all
                    // send the fail event.
                    switch (successCount) {
                        case 1:
                            sendEvent("get_page_data_success");
                            // The item-list update is sent after the success event, so receivers
                            // of the event may run before it arrives.
                            BroadcastSender.sendUpdateItemList();
                            break;
                        default:
                            sendFailIntent("get_page_data_fail");
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // A thrown error sends the same fail event as a non-1 result, so receivers
                    // cannot tell the two cases apart.
                    sendFailIntent("get_page_data_fail");
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * 同步已购列表
     */
    public static void fetchBuyList(final String url, final int returnCode) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    // As with page data, only a result of exactly 1 is reported as success; every
                    // other value sends the fail event.
                    int result = ResponseParser.syncRecords(connection, url, returnCode);
                    if (result == 1) {
                        sendEvent("get_buy_list_success");
                    } else {
                        sendFailIntent("get_buy_list_fail");
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailIntent("get_buy_list_fail");
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Package-visible, unlike sendFailIntent. Both forward the name unchanged to sendIntent, so
     * success and fail intents differ only in their action string.
     */
    static void sendEvent(String eventName) {
        sendIntent(eventName);
    }

    private static void sendFailIntent(String eventName) {
        sendIntent(eventName);
    }

    /**
     * 发送广播
     *
     * @param eventName 广播名
     */
    private static void sendIntent(String eventName) {
        BroadcastSender.sendBroadcast(new Intent(eventName));
    }
}
