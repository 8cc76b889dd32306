/*
 * Runs bookshelf database and server sync jobs on the application's shared executor. Results go
 * out as "bs_success" or "bs_fail" broadcasts tagged with the caller's flag, or through an
 * optional Callback. Each database job opens a connection through DbConnectionManager before its
 * try block and closes it in finally, so open and close stay paired even when parsing throws.
 * loadRemoteData fetches records and hands the reply to removeBookshelfItem with flag 71, while
 * syncSeriesState builds a JSON request from series progress entries and hands the reply to
 * updateBookshelfItems with flag 73. Two static checks decide access from sell status, the checked
 * flag and the current user's type.
 */
package com.bravano.vvportal.bookops;

import android.content.Intent;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.database.ShelfLoader;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookshelfWorker {

    /**
     * In the shown code onFinished runs only on paths that end without handing work to a
     * broadcasting job: a missing user, a fresh cache, a request failure or an exception.
     */
    public interface Callback {
        void onFinished();
    }

    /**
     * Any of typeInShelf, id or serverId equal to -1 fails at once with error code 0. A
     * countOnShelf result of -1 is also treated as not found. On success the found value travels
     * as key_worker_data, id as key_bookshelf_item_id and serverId as key_bookshelf_type.
     */
    public static void findBookshelfItemId(final int flag, final int type, final int id, final int serverId, final int typeInShelf) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Opened before the try so that every exit, including the early return, passes
                // through the closing finally.
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                try {
                    if (typeInShelf == -1 || id == -1 || serverId == -1) {
                        sendFailBroadcast(0, flag);
                        return;
                    }

                    int bookshelfItemId = ShelfLoader.getInstance().countOnShelf(db, typeInShelf, id, serverId);
                    if (bookshelfItemId != -1) {
                        sendSuccessBroadcast(flag, bookshelfItemId, id, serverId);
                    } else {
                        sendFailBroadcast(0, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void removeBookshelfItem(final int flag, final int userId, final String json) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                try {
                    // Only a result of exactly 1 counts as success; any other value sends a fail
                    // broadcast.
                    int result = ResponseParser.syncRecords(db, json, userId);
                    if (result == 1) {
                        // The -1 values are placeholders; the data -1 is autoboxed to an Integer,
                        // which satisfies the Serializable cast in sendSuccessBroadcast.
                        sendSuccessBroadcast(flag, -1, -1, -1);
                    } else {
                        sendFailBroadcast(0, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void loadRemoteData(String url, Callback callback) {
        if (VVPApplication.instance.user != null) {
            // The user id is read on the calling thread and captured, so the queued task uses the
            // user present at call time.
            int userId = VVPApplication.instance.user.id;

            VVPApplication.instance.executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        ServerApi.fetchRecords(url, new ResponseCallback() {
                            @Override
                            public void onSuccess(String response, Map<String, String> headerMap) {
                                // The callback is not run on success; completion is signalled
                                // instead by the broadcast that removeBookshelfItem sends with
                                // flag 71 from its own executor task.
                                removeBookshelfItem(71, userId, response);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                runCallback(callback);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        runCallback(callback);
                    }
                }
            });

        } else {
            runCallback(callback);
        }
    }

    public static void syncSeriesState(String url, Callback callback, ArrayList<Progress> seriesList) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                try {
                    // The request is sent only when the cache check reports expiry; otherwise the
                    // callback runs immediately.
                    boolean needUpdate = ServerApi.isCacheExpired(db, 7);
                    if (needUpdate) {
                        SparseArray<Series> seriesMap = new SparseArray<>();
                        JSONArray jsonArray = new JSONArray();
                        for (Progress item : seriesList) {
                            // Only entries with progressPage 2 are sent, and their progressItem is
                            // cast to Series below, so a non-Series item here throws
                            // ClassCastException and lands in the catch. Example: one page-1 book
                            // and two page-2 series yield a two-element array and a two-key map. A
                            // repeated series id keeps both JSON entries, but the later one
                            // replaces the earlier one in the map.
                            if (item.progressPage == 2) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("seriesId", item.progressItem.id);
                                jsonObject.put("companyId", item.progressItem.level);
                                jsonObject.put("seriesIdentifier", item.progressItem.name);
                                jsonObject.put("companyIdentifier", item.progressItem.code);
                                jsonArray.put(jsonObject);

                                seriesMap.put(item.progressItem.id, (Series) item.progressItem);
                            }
                        }

                        // If no entry qualifies, the body sent is the empty array "[]".
                        ServerApi.requestSeriesState(url, new ResponseCallback() {
                            @Override
                            public void onSuccess(String response, Map<String, String> headerMap) {
                                // updateBookshelfItems opens its own connection in a new task
                                // instead of reusing db, which is closed when this task ends.
                                updateBookshelfItems(73, response, seriesMap);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                runCallback(callback);
                            }
                        }, jsonArray.toString());

                    } else {
                        runCallback(callback);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    runCallback(callback);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Status 3 requires the checked flag. Status 2 also allows a logged-in user whose type is not
     * 2. Any other status is always accessible. Example: status 2, unchecked, user type 1 gives
     * true; the same item with no user gives false.
     */
    public static boolean isCourseAccessible(BookItem bookItem) {
        if (bookItem.sellStatus == 3) {
            return bookItem.checked;
        } else if (bookItem.sellStatus == 2) {
            return bookItem.checked || (VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2);
        }
        return true;
    }

    public static boolean isItemAccessible(Progress item) {
        // items that are not books are treated like sell status 3
        int sellStatus = 3;
        if (item.progressPage == 1) {
            // Only page-1 items are cast to BookItem to read their real sell status.
            sellStatus = ((BookItem) item.progressItem).sellStatus;
        }
        if (sellStatus == 3) {
            return item.progressItem.checked;
        } else if (sellStatus == 2) {
            return item.progressItem.checked || (VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2);
        }
        return true;
    }


    /**
     * Every caller in this class passes error code 0, so receivers can tell failures apart only by
     * the flag.
     */
    private static void sendFailBroadcast(int errorCode, int flag) {
        Intent intent = new Intent("bs_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void sendSuccessBroadcast(int flag, Object data, int id, int serverId) {
        Intent intent = new Intent("bs_success");
        intent.putExtra("key_worker_flag", flag);
        // The cast throws ClassCastException for a non-Serializable object; the callers pass boxed
        // ints.
        intent.putExtra("key_worker_data", (Serializable) data);
        intent.putExtra("key_bookshelf_item_id", id);
        intent.putExtra("key_bookshelf_type", serverId);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void updateBookshelfItems(final int flag, final String json, final SparseArray<Series> seriesMap) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                try {
                    ResponseParser.syncSeriesBooks(db, json, seriesMap);
                    // Success is reported whenever syncSeriesBooks returns without throwing; its
                    // outcome is not otherwise checked.
                    sendSuccessBroadcast(flag, -1, -1, -1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private static void runCallback(Callback callback) {
        // A null callback is allowed and simply skipped.
        if (callback != null) callback.onFinished();
    }
}
