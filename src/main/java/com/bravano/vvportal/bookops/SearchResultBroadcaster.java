/*
 * Parses search responses off the calling thread and broadcasts either the parsed list or a
 * failure. runKeywordSearch yields a list of keyword strings, and runSearch a list of BookItem
 * built from both database connections. Flag 90 selects the keyword action names and every other
 * flag the general search names. The suffix is appended to every action, so callers passing
 * different suffixes receive separate actions.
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
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResultBroadcaster {

    // 失败：搜索
    private static void sendSearchFailure(int errorCode, int flag, String suffix) {
        Intent intent = new Intent();

        // Example: flag 90 with suffix "_a" gives "search_keyword_fail_a"; flag 91 with the same
        // suffix gives "search_search_fail_a".
        if (flag == 90) {
            intent.setAction("search_keyword_fail" + suffix);
        } else {
            intent.setAction("search_search_fail" + suffix);
        }

        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastSender.sendBroadcast(intent);
    }

    // 成功：搜索
    private static void sendSearchSuccess(int flag, Object data, String suffix) {
        Intent intent = new Intent();

        if (flag == 90) {
            intent.setAction("search_keyword_success" + suffix);
        } else {
            intent.setAction("search_search_success" + suffix);
        }

        intent.putExtra("key_worker_flag", flag);
        // Both run methods pass an ArrayList, which is Serializable, so the cast holds for them.
        intent.putExtra("key_worker_data", (Serializable) data);
        BroadcastSender.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */

    public static void runKeywordSearch(final int flag, final String rawResponse, final String suffix) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                try {
                    ArrayList<String> keywords = ResponseParser.loadKeywords(connection, rawResponse);
                    sendSearchSuccess(flag, keywords, suffix);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // The error code is always 0 here; the logged exception is the only record of
                    // the cause.
                    sendSearchFailure(0, flag, suffix);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // 执行：搜索
    public static void runSearch(final int flag, final String rawResponse, final String suffix) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                DbConnection connection = DbConnectionManager.getInstance().openDatabase();
                // Both connections are opened before loadBookList, which is given each of them.
                DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    ArrayList<BookItem> bookItems = ResponseParser.loadBookList(connection, connection2, rawResponse);
                    sendSearchSuccess(flag, bookItems, suffix);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendSearchFailure(0, flag, suffix);
                } finally {
                    // Closed in the reverse order of opening, and in finally so neither stays open
                    // after a parse error.
                    DbConnectionManager2.getInstance().closeDatabase();
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }
}
