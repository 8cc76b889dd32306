/*
 * Parses a page-layout JSON into the two databases on the executor and reports the outcome as a
 * broadcast whose action may carry a suffix. Access goes through a single lazily created instance.
 * loadPage is the only public call, and callers learn its result only from page_data_success or
 * page_data_fail plus the suffix. A success is followed by an item-list update broadcast carrying
 * the operator value.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;

/**
 * 页面数据 获取入口
 */
public class PageDataLoader {

    private PageDataLoader() { }

    /**
     * INSTANCE is created when InstanceHolder is first initialized, at the first getInstance call.
     * The JVM runs class initialization once, so only one instance exists.
     */
    private static class InstanceHolder {
        private static final PageDataLoader INSTANCE = new PageDataLoader();
    }

    public static PageDataLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }


    private void broadcastPageDataFail(int errorCode, String END_FIX) {

        Intent intent;

        // A null or empty suffix gives the plain action name; "_x" gives "page_data_fail_x".
        if(!TextUtils.isEmpty(END_FIX)) {
            intent = new Intent("page_data_fail" + END_FIX);
        } else {
            intent = new Intent("page_data_fail");
        }

        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    private void broadcastPageDataSuccess(String END_FIX) {
        Intent intent;
        if(!TextUtils.isEmpty(END_FIX)) {
            intent = new Intent("page_data_success" + END_FIX);
        } else {
            intent = new Intent("page_data_success");
        }
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * 请求pageLayout，结果以广播通知
     */
    public void loadPage(final String json, final int isPageChannel, final int operator, final int isLab, final String END_FIX) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection putDB = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 putDB2 = DbConnectionManager2.getInstance().openDatabase();
                try {

                    // Both connections are opened before the parse and closed in finally; the
                    // three numeric options come from the caller.
                    int successCount = ResponseParser.loadChannelPages(putDB, putDB2, json, isPageChannel, operator, isLab);

                    // Only a return of exactly 1 is success; any other count, like a thrown error,
                    // broadcasts failure with code 0.
                    switch (successCount) {
                        case 1:
                            broadcastPageDataSuccess(END_FIX);
                            // The operator value passed to loadPage is forwarded with the
                            // item-list update, after the page success broadcast.
                            BroadcastSender.sendUpdateItemListSuccess(operator);
                            break;
                        default:
                            broadcastPageDataFail(0, END_FIX);
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPageDataFail(0, END_FIX);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }
}
