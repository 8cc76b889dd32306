/*
 * Runs book and series lookups, server requests and record saves on the application executor, and
 * reports each outcome through broadcast intents instead of return values. Most background tasks
 * open both database connection managers, work through ResponseParser, PayHelper, BookShelfDao and
 * LocalDataRepository, then close both managers in a finally block. Lookups that read from the
 * server also write the parsed result back and announce the update. existsOrRecover checks local
 * data and, when it is missing, can fetch it, save it, apply a QR result and broadcast that the
 * item now exists. One helper fills a bookmark view group on the caller's thread.
 */
package com.bravano.vvportal.bookops;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.model.ReadingSession;
import com.bravano.vvportal.model.SeriesBinding;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.startup.QrCodeHandler;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.TextViewUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Static helpers only; callers learn results by registering receivers for the intent actions built
 * at the bottom of the class.
 */
public class DataWorker {

    /**
     * Moves ServerApi.request onto the executor; arguments pass through unchanged. An exception
     * thrown by the call itself is only logged, so in that path the callback gets neither
     * onSuccess nor onFailure from this method.
     */
    public static void requestAsync(final boolean useCom, final int seriesId, final String seriesIdentifier, final int companyId, final String companyIdentifier, final String code, final ResponseCallback callback) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.request(useCom, seriesId, seriesIdentifier, companyId, companyIdentifier, code, callback);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Same executor wrapper for ServerApi.requestWithString. syncItemAsync uses it with auth as
     * bookAuth, actionCode as bookUn, groupCode as operate and categoryId as flag.
     */
    public static void requestWithStringAsync(final boolean useCom, final int bookAuth, final String bookUn, final String operate, final int flag, final String code, final ResponseCallback callback) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.requestWithString(useCom, bookAuth, bookUn, operate, flag, code, callback);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Posts the form, then hands the response to ResponseParser.checkBooks with both connections;
     * a failed post does nothing.
     */
    public static void submitFormAsync(final HashMap<String, String> params, final HashMap<String, String> files) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.postForm(params, files, new ResponseCallback() {
                        @Override
                        public void onSuccess(final String response, Map<String, String> responseHeaders) {
                            // The parse runs as a separate executor task rather than inside the
                            // callback, so the database work has its own open/close pair.
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Both connections are opened before the try so the finally
                                    // block can always close both, even when checkBooks throws.
                                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                                    DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                                    try {
                                        ResponseParser.checkBooks(dbConnection, dbConnection2, response);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        DbConnectionManager.getInstance().closeDatabase();
                                        DbConnectionManager2.getInstance().closeDatabase();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Uploads the form and feeds the response to ResponseParser.syncSeries; otherwise identical in
     * structure to submitFormAsync.
     */
    public static void uploadFormAsync(final HashMap<String, String> params, final HashMap<String, String> files) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.uploadForm(params, files, new ResponseCallback() {
                        @Override
                        public void onSuccess(final String response, Map<String, String> responseHeaders) {
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                                    DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                                    try {
                                        ResponseParser.syncSeries(dbConnection, dbConnection2, response);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        DbConnectionManager.getInstance().closeDatabase();
                                        DbConnectionManager2.getInstance().closeDatabase();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Loads one book and broadcasts the result. viewerIndex 1 means success; any other value is
     * forwarded as the error code, and an exception sends 0. Example: viewerIndex 3 produces
     * pay_frag_get_info_fail with bundle_key_api_result 3.
     */
    public static void fetchBookAsync(final String un, final int auth, final boolean forceRemote) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    // forceRemote becomes readRemote, and purchase lookup always includes paid
                    // entries here.
                    ReadingSession readingSession = queryBookData(dbConnection, dbConnection2, un, auth, forceRemote, true);

                    if (readingSession.viewerIndex == 1) {
                        broadcastBookSuccess(readingSession, forceRemote);
                    } else {
                        notifyGetInfoFail(readingSession.viewerIndex);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyGetInfoFail(0);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Series counterpart of fetchBookAsync, with bindingFlag 1 as success. It passes refresh true,
     * so a remote read is saved with refresh on.
     */
    public static void querySeriesAsync(final String un, final int auth, final boolean forceRemote) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    // Any bindingFlag other than 1 is sent as the error code of
                    // pay_frag_get_info_fail.
                    SeriesBinding series = querySeriesData(dbConnection, dbConnection2, un, auth, forceRemote, true, true);

                    if (series.bindingFlag == 1) {
                        broadcastSeriesSuccess(series, forceRemote);
                    } else {
                        notifyGetInfoFail(series.bindingFlag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyGetInfoFail(0);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Loads a SeriesBinding and always reads remotely with refresh off. Success is broadcast
     * whatever bindingFlag holds, so receivers must check it; only an exception produces
     * detail_fail.
     */
    public static void queryBookAsync(final String action, final int flag, final String code, final int id, final boolean remoteOnFailed) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    // code fills the un slot, id fills auth, and remoteOnFailed lands in the
                    // getPayed slot.
                    SeriesBinding bookInfo = querySeriesData(dbConnection, dbConnection2, code, id, true, false, remoteOnFailed);
                    broadcastDetailSuccess(flag, action, bookInfo);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastDetailFail(0, action, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Book counterpart of queryBookAsync: always reads remotely, and remoteOnFailed is passed as
     * getPayed. The ReadingSession is broadcast without checking viewerIndex.
     */
    public static void loadDetailAsync(final String action, final int flag, final String code, final int id, final boolean remoteOnFailed) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Opens the second manager first and closes in the same order in finally; both are
                // open before the try.
                DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    ReadingSession readingSession = queryBookData(dbConnection, dbConnection2, code, id, true, remoteOnFailed);
                    broadcastDetailSuccess(flag, action, readingSession);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastDetailFail(0, action, flag);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Uses only the first connection.
     */
    public static void saveRecordAsync(final String action, final int flag, final int itemId, final int itemType, final int companyId, final int userId, final String title, final String content) {
        // Saves a record and reports the new row id. The success payload is the id boxed as a Long
        // so it fits the Serializable parameter of broadcastDetailSuccess.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    // The null and true arguments are fixed for every call from here.
                    long rowId = DbTaskRunner.saveBookRecordSync(dbConnection, itemId, itemType, companyId, userId, title, content, null, true);
                    // -1 means the insert failed
                    if (rowId != -1L) {
                        broadcastDetailSuccess(flag, action, Long.valueOf(rowId));
                    } else {
                        broadcastDetailFail(0, action, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastDetailFail(0, action, flag);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Parses series data from un, reading the server when readRemote is set. Only when bindingFlag
     * is 1 does it look up purchases, set bindingIndex from shelf membership (type 2), and save.
     * Otherwise the unchanged result is returned, so callers can use the flag as an error code.
     */
    private static SeriesBinding querySeriesData(DbConnection dbConnection, DbConnection2 dbConnection2, String un, int auth, boolean readRemote, boolean refresh, boolean getPayed) throws JSONException {
        SeriesBinding series = ResponseParser.parseSeriesResult(dbConnection, dbConnection2, un, readRemote);
        if (series.bindingFlag == 1) {
            // 取激活信息
            PayHelper.checkLocalPurchases(dbConnection, auth, series.series.tags, getPayed);
            // 取是否在书架上
            series.bindingIndex = BookShelfDao.getInstance().existsOnShelf(dbConnection, series.series.id, 2, auth);

            // Only data read from the server is written back and announced; a local read skips the
            // write.
            if (readRemote) {
                persistResultWithFlag(dbConnection, dbConnection2, 2, series, refresh);
            }
        }
        return series;
    }

    /**
     * Book counterpart of querySeriesData: shelf lookup uses type 1, the result goes into
     * pageOrder, and a remote read is saved through persistResult with refresh off.
     */
    private static ReadingSession queryBookData(DbConnection dbConnection, DbConnection2 dbConnection2, String un, int auth, boolean readRemote, boolean getPayed) throws JSONException {
        ReadingSession readingSession = ResponseParser.parseBookDetail(dbConnection, dbConnection2, un, readRemote);
        if (1 == readingSession.viewerIndex) {
            // 取激活信息
            PayHelper.checkLocalPurchases(dbConnection, auth, readingSession.book.tags, getPayed);
            // 取是否在书架上
            readingSession.pageOrder = BookShelfDao.getInstance().existsOnShelf(dbConnection, readingSession.book.id, 1, auth);

            if (readRemote) {
                persistResult(dbConnection, dbConnection2, 1, readingSession);
            }
        }
        return readingSession;
    }

    /**
     * Returns true only when LocalDataRepository reports the item present. A missing item returns
     * false at once. With forceSync it also starts a background fetch, whose completion arrives
     * later as update_not_exist_item_success, not as a changed return value.
     */
    public static boolean existsOrRecover(DbConnection dbConnection, int categoryId, int moduleType, int auth, String actionCode, String groupCode, QRResult qrResult, boolean forceSync) {

        boolean validate = true;

        // The category id is checked as a string key under moduleType.
        boolean exists = LocalDataRepository.getInstance().checkSeriesBooks(dbConnection, moduleType, String.valueOf(categoryId), true);

        if (!exists) {
            if (forceSync) {
                syncOrRetry(categoryId, moduleType, auth, actionCode, groupCode, qrResult);
            }
            validate = false;
        }

        return validate;
    }

    /**
     * Does nothing when ServerApi reports no network. moduleType 1 fetches a book; any other value
     * fetches a series. Errors while starting the request are logged and swallowed.
     */
    private static void syncOrRetry(int categoryId, int moduleType, int auth, String actionCode, String groupCode, QRResult qrResult) {
        try {
            if (ServerApi.isNetworkConnected()) {


                if (moduleType == 1) {
                    syncItemAsync(categoryId, moduleType, auth, actionCode, groupCode, qrResult);
                } else {
                    // Mapping differs from the book path: categoryId becomes seriesId, groupCode
                    // seriesIdentifier, auth companyId and actionCode companyIdentifier.
                    loadBookAsync(categoryId, groupCode, auth, actionCode, moduleType, qrResult);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sends no request unless both actionCode and groupCode are non-empty. On success it saves the
     * parsed book, applies any QR result, and broadcasts that the item exists; every failure path
     * is silent apart from logging.
     */
    private static void syncItemAsync(final int categoryId, final int moduleType, final int auth, final String actionCode, final String groupCode, final QRResult qrResult) {
        if (!TextUtils.isEmpty(actionCode) && !TextUtils.isEmpty(groupCode)) {


            requestWithStringAsync(false, auth, actionCode, groupCode, categoryId, null, new ResponseCallback() {
                @Override
                public void onSuccess(final String response, Map<String, String> responseHeaders) {
                    VVPApplication.instance.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                            DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                            try {
                                // Here the response body is passed where the query methods pass
                                // un, with readRemote true.
                                ReadingSession readingSession = ResponseParser.parseBookDetail(dbConnection, dbConnection2, response, true);
                                // A viewerIndex other than 1 ends the task without saving or
                                // broadcasting.
                                if (1 == readingSession.viewerIndex) {
                                    LocalDataRepository.getInstance().saveBook(dbConnection, dbConnection2, readingSession.book);
                                    if (qrResult != null) {
                                        handleResult(dbConnection, dbConnection2, qrResult);
                                    }
                                    broadcastItemSuccess(categoryId, moduleType);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            } finally {
                                DbConnectionManager.getInstance().closeDatabase();
                                DbConnectionManager2.getInstance().closeDatabase();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });
        }
    }

    /**
     * Fetches a series and, when bindingFlag is 1, saves it, applies any QR result and broadcasts
     * seriesId with moduleType. Unlike syncItemAsync, it does not check its strings for emptiness
     * before sending.
     */
    public static void loadBookAsync(final int seriesId, final String seriesIdentifier, final int companyId, final String companyIdentifier, final int moduleType, final QRResult qrResult) {
        requestAsync(false, seriesId, seriesIdentifier, companyId, companyIdentifier, null, new ResponseCallback() {
            @Override
            public void onSuccess(final String response, Map<String, String> responseHeaders) {
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                        DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                        try {
                            SeriesBinding complexBookInfo = ResponseParser.parseSeriesResult(dbConnection, dbConnection2, response, true);
                            if (complexBookInfo.bindingFlag == 1) {

                                LocalDataRepository.getInstance().saveSeriesIfExists(dbConnection, complexBookInfo.series, true);

                                // QR processing runs after the save, while both connections are
                                // still open.
                                if (qrResult != null) {
                                    handleResult(dbConnection, dbConnection2, qrResult);
                                }

                                broadcastItemSuccess(seriesId, moduleType);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        } finally {
                            DbConnectionManager.getInstance().closeDatabase();
                            DbConnectionManager2.getInstance().closeDatabase();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    /**
     * Gives QrCodeHandler both open connections; the caller owns opening and closing them.
     */
    private static void handleResult(DbConnection dbConnection, DbConnection2 dbConnection2, QRResult qrResult) {
        QrCodeHandler.processQrEntity(dbConnection, dbConnection2, qrResult);
    }

    /**
     * Book path of the save; refresh is always false.
     */
    private static void persistResult(DbConnection dbConnection, DbConnection2 dbConnection2, int moduleType, Object bookInfo) {
        persistResultWithFlag(dbConnection, dbConnection2, moduleType, bookInfo, false);
    }

    /**
     * moduleType 1 treats bookInfo as a ReadingSession; any other value treats it as a
     * SeriesBinding. A mismatched object throws ClassCastException, which is logged, and no update
     * broadcast is sent. The update broadcast goes out only after a save that did not throw.
     */
    private static void persistResultWithFlag(DbConnection dbConnection, DbConnection2 dbConnection2, int moduleType, Object bookInfo, boolean refresh) {
        try {
            int itemId;
            if (moduleType == 1) {
                LocalDataRepository.getInstance().saveBook(dbConnection, dbConnection2, ((ReadingSession) bookInfo).book);
                itemId = ((ReadingSession) bookInfo).book.id;
            } else {
                LocalDataRepository.getInstance().upsertSeries(dbConnection, ((SeriesBinding) bookInfo).series, refresh, true);
                itemId = ((SeriesBinding) bookInfo).series.id;
            }
            BroadcastSender.sendUpdateItemSuccess(moduleType, itemId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shows one clickable TextView per comma-separated entry in bookCode and returns whether the
     * section title should be omitted. This touches views, so it must run on the UI thread.
     * Example: "a,b" yields two views and returns false; an empty bookCode hides both titles and
     * returns true.
     */
    public static boolean bindBookMarks(ReadingSession readingSession, Context context, ViewGroup bookMarksLayout, View bigTitle, View smallTitle, View.OnClickListener onClickListener) {
        boolean omitSectionTitle;
        // TextUtils.isEmpty covers null and "", and the literal text "null" is also treated as no
        // bookmarks.
        if (!TextUtils.isEmpty(readingSession.bookCode) && !readingSession.bookCode.equals("null")) {

            smallTitle.setVisibility(View.VISIBLE);
            bigTitle.setVisibility(View.VISIBLE);
            omitSectionTitle = false;

            // Clears earlier entries so binding again does not duplicate views.
            bookMarksLayout.removeAllViews();

            // String.split drops trailing empty strings, so "a,b," gives two entries, while "a,,b"
            // keeps an empty middle entry.
            String[] bookMarks = readingSession.bookCode.split(",");
            LayoutInflater inflater = LayoutInflater.from(context);

            for (String bookMark : bookMarks) {

                // attachToRoot is false so the parent's layout params apply, and the view is added
                // explicitly below.
                TextView textView = (TextView) inflater.inflate(R.layout.item_book_detail_book_mark, bookMarksLayout, false);
                TextViewUtil.setTextIfValid(textView, bookMark);

                textView.setOnClickListener(onClickListener);

                bookMarksLayout.addView(textView);
            }
        } else {
            smallTitle.setVisibility(View.GONE);
            bigTitle.setVisibility(View.GONE);
            omitSectionTitle = true;
        }
        return omitSectionTitle;
    }

    /**
     * The extras carry the id and module type that syncItemAsync or loadBookAsync were called
     * with.
     */
    private static void broadcastItemSuccess(int categoryId, int moduleType) {
        Intent intent = new Intent("update_not_exist_item_success");
        intent.putExtra("bundle_key_item_id", categoryId);
        intent.putExtra("bundle_key_item_key", moduleType);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * key_worker_data_2 carries the forceRemote flag from querySeriesAsync.
     */
    private static void broadcastSeriesSuccess(SeriesBinding series, boolean refresh) {
        Intent successIntent = new Intent("pay_frag_get_series_success");
        successIntent.putExtra("key_worker_data", series);
        successIntent.putExtra("key_worker_data_2", refresh);
        BroadcastSender.sendBroadcast(successIntent);
    }

    private static void broadcastBookSuccess(ReadingSession readingSession, boolean refresh) {
        Intent successIntent = new Intent("pay_frag_get_book_success");
        successIntent.putExtra("key_worker_data", readingSession);
        successIntent.putExtra("key_worker_data_2", refresh);
        BroadcastSender.sendBroadcast(successIntent);
    }

    /**
     * The action string is suffixed with action, so only receivers registered for that exact
     * suffix get it. Example: action "X" gives "detail_successX".
     */
    private static void broadcastDetailSuccess(int flag, String action, Serializable object) {
        Intent intent = new Intent("detail_success" + action);
        intent.putExtra("key_worker_flag", flag);
        intent.putExtra("key_worker_data", object);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Every call site in this class passes 0 as errorMsgId; flag lets the receiver match the
     * failure to its request.
     */
    private static void broadcastDetailFail(int errorMsgId, String action, int flag) {
        Intent failIntent = new Intent("detail_fail" + action);
        failIntent.putExtra("key_worker_error_code", errorMsgId);
        failIntent.putExtra("key_worker_flag", flag);
        BroadcastSender.sendBroadcast(failIntent);
    }

    /**
     * Package-private entry point so other classes in this package can send the same failure
     * broadcast.
     */
    static void notifyGetInfoFail(int errorMsgId) {
        broadcastGetInfoFail(errorMsgId);
    }

    /**
     * The error code travels under bundle_key_api_result, not the key_worker_* keys used by the
     * detail broadcasts.
     */
    private static void broadcastGetInfoFail(int errorMsgId) {
        Intent failedIntent = new Intent("pay_frag_get_info_fail");
        failedIntent.putExtra("bundle_key_api_result", errorMsgId);
        BroadcastSender.sendBroadcast(failedIntent);
    }
}
