/*
 * Static helpers for buying items and checking whether a purchase still grants access. startPay
 * shows a progress dialog and passes through requestOrder and fetchOrderInfo, each a task on the
 * app executor: the server creates the order, ResponseParser turns the reply into an OrderResult,
 * and the local tables are updated before a PAY_BC_* broadcast reports the outcome. syncPurchases
 * and checkPurchaseSync pull purchase records from the server when local state lags behind.
 * hasValidItem and isItemValid decide access from a tag's purchase state 2 and its start and
 * expiration times in seconds, hasValidItem loading missing times from the database. Every
 * database task here opens a connection through DbConnectionManager and closes it in finally.
 */
package com.bravano.vvportal.pay;

import android.app.FragmentManager;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.fragment.dialog.PayProgressDialog;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.OrderResult;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.util.BroadcastSender;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public class PayHelper {
    /**
     * Adds whole days counted in seconds, so timeStamp must be in seconds too. Example:
     * addDays(1000, 2) = 1000 + 2 × 86400 = 173800.
     */
    public static long addDays(long timeStamp, int days)
    {
        long time = days * 24*60*60;
        return timeStamp + time;
    }

    /**
     * Linear scan that returns the first tag with this id; null when the item, its tag list or a
     * match is missing.
     */
    public static BookTag findItemById(BaseItem BaseItem, int bookId) {
        if (BaseItem == null || BaseItem.tags == null) {
            return null;
        }
        for (BookTag book : BaseItem.tags) {
            if (book.id == bookId) {
                return book;
            }
        }
        return null;
    }

    /**
     * Returns the first tag with type 0 that is available, or null for a null list or no match.
     */
    public static BookTag findFirstAvailable(ArrayList<BookTag> children) {
        if (children != null) {
            for (BookTag book : children) {
                if (book.type == 0 && book.available) {
                    return book;
                }
            }
        }
        return null;
    }

    /**
     * Sends the action alone, with no extras.
     */
    public static void sendPayConfirm() {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_CONFIRM");
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Runs the fetch on the app executor and parses the response in a second task on the same
     * executor, so the callback thread never touches the database. Failures are logged or dropped,
     * with no broadcast.
     */
    public static void syncPurchases(final int channelId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on an executor thread; the success callback hands the reply to another
                    // executor task rather than parsing it here.
                    ServerApi.fetchRecords(null, new ResponseCallback() {
                        @Override
                        public void onSuccess(final String responseString, Map<String, String> headers) {
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                                    try {
                                        ResponseParser.syncRecords(dbConnection, responseString, channelId);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        DbConnectionManager.getInstance().closeDatabase();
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
     * The tag is the one dismissPayProgress looks up.
     */
    private static void showPayProgress(FragmentManager fm) {
        (PayProgressDialog.newInstance()).show(fm, "FRAG_PAY_PROGRESS");
    }

    /**
     * Nothing in this class dismisses the dialog that startPay shows; this method is how callers
     * remove it. Dismissing with state loss allowed lets it run even after the activity has saved
     * its state.
     */
    public static void dismissPayProgress(FragmentManager fm) {
        PayProgressDialog payProgressDialog = (PayProgressDialog) fm.findFragmentByTag("FRAG_PAY_PROGRESS");
        if (payProgressDialog != null) {
            payProgressDialog.dismissAllowingStateLoss();
        }
    }

    private static void sendOrderInfoSuccess(OrderResult result) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_GET_ORDER_INFO_SUCCESS");
        // OrderResult goes into the intent as an extra, so receivers read it back under
        // KEY_PAY_ENTITY.
        intent.putExtra("KEY_PAY_ENTITY", result);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void sendOrderInfoFail(int errorCode) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_GET_ORDER_INFO_FAIL");

        // Every call in this class passes 0.
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastSender.sendBroadcast(intent);
    }

    public static void startPay(FragmentManager fm, final String token,
                                final int uid,
                                final int channelId,
                                final String sn,
                                final int productChannel,
                                final int currentChannel,
                                final String openURL,
                                final int quantity,
                                final BookTag bookTag,
                                final String productName,
                                final String productDetail,
                                final String productContainerTitle,
                                final String productContainerSN,
                                final int channelType) {
        // The progress dialog is shown before any check, so a failure broadcast can follow it at
        // once.
        showPayProgress(fm);

        if (VVPApplication.instance.user == null) {
            sendOrderInfoFail(0);
        } else {
            // A result of -1 from mapAppType falls back to productChannel. Example: when
            // channelType maps to -1 and productChannel is 5, the order is requested with appType
            // 5. quantity travels on as count.
            int appType = AppStateChecks.mapAppType(channelType);
            requestOrder(token, uid, appType == -1 ? productChannel: appType, channelId, sn, productChannel, currentChannel, openURL, quantity, bookTag, productName, productDetail, productContainerTitle, productContainerSN, channelType);
        }
    }

    /**
     * bookTag must not be null: its id is read inside the task, and a NullPointerException there
     * ends up in the catch as a failure broadcast.
     */
    private static void requestOrder(final String token,
                                     final int uid,
                                     final int appType,
                                     final int channelId,
                                     final String sn,
                                     final int productChannel,
                                     final int currentChannel,
                                     final String openURL,
                                     final int count,
                                     final BookTag bookTag,
                                     final String productName,
                                     final String productDetail,
                                     final String productContainerTitle,
                                     final String productContainerSN,
                                     final int channelType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.createOrder(token, uid, channelId, appType, bookTag.id, new ResponseCallback() {
                        @Override
                        public void onSuccess(String responseString, Map<String, String> headers) {
                            // The raw reply and its headers go to fetchOrderInfo, which does the
                            // parsing and database work in a task of its own.
                            fetchOrderInfo(responseString, channelId, sn, productChannel, currentChannel, openURL, count, bookTag, productName, productDetail, productContainerTitle, productContainerSN, channelType, headers);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // Network failure and a thrown exception both report error code 0.
                            sendOrderInfoFail(0);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendOrderInfoFail(0);
                }
            }
        });
    }

    /**
     * Called from the server callback; all database work is moved onto the executor.
     */
    private static void fetchOrderInfo(final String responseString,
                                       final int channelId,
                                       final String sn,
                                       final int productChannel,
                                       final int currentChannel,
                                       final String openURL,
                                       final int count,
                                       final BookTag bookTag,
                                       final String productName,
                                       final String productDetail,
                                       final String productContainerTitle,
                                       final String productContainerSN,
                                       final int channelType,
                                       final Map<String, String> headers) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    OrderResult result = ResponseParser.parseOrder(dbConnection, responseString, channelId, sn, productChannel, currentChannel, openURL, count, bookTag, productName, productDetail, productContainerTitle, productContainerSN, channelType, headers);
                    if (result != null) {
                        // A payStatus of 2 is handled as already paid: the purchase is saved and
                        // PAY_BC_PAY_SUCCESS is sent with both flags true instead of the
                        // order-info broadcast.
                        if (result.payStatus == 2) {
                            savePayResult(dbConnection, result);
                            sendPaySuccess(result, true, true);
                        } else {
                            // Any other status stores the order locally and broadcasts the parsed
                            // result.
                            BookDao.getInstance().insertOrder(dbConnection, result);
                            sendOrderInfoSuccess(result);
                        }
                    } else {
                        // A null result deletes the local order row matching count, channel, tag
                        // id and productChannel before reporting failure.
                        BookDao.getInstance().deleteOrder(dbConnection, count, channelId, bookTag.id, productChannel);
                        sendOrderInfoFail(0);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // The same cleanup runs after an exception; its own catch lets the failure
                    // broadcast go out even if the delete fails.
                    try {
                        BookDao.getInstance().deleteOrder(dbConnection, count, channelId, bookTag.id, productChannel);
                    } catch (SQLException e1) {
                        ErrorLogger.log(e1);
                    }
                    sendOrderInfoFail(0);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Does nothing unless validSync is true; then children must not be null. Each child's server
     * state is compared with the local one: server 1 with local 2 is only logged, while server 2
     * with local 1 marks a resync, which runs once after the loop however many children differ.
     */
    public static void checkLocalPurchases(DbConnection dbConnection, int channelId, ArrayList<BookTag> children, boolean validSync) {
        boolean shouldSync = false;
        if (validSync) {
            for (BookTag bookTag : children) {
                int localPurchased = BookDao.getInstance().getPurchaseState(dbConnection, bookTag.id);
                if (bookTag.purchaseState == 1) {
                    if (localPurchased == 2) {
                        ErrorLogger.log(new IllegalArgumentException("server purchase false, local purchase true"));
                    }
                } else if (bookTag.purchaseState == 2) {
                    // purchased on the server but not locally: resync
                    if (localPurchased == 1) {
                        shouldSync = true;
                    }
                }
            }
            if (shouldSync) {
                syncPurchases(channelId);
            }
        }
    }

    /**
     * Three writes in this order: the purchase record, the purchase state, then the book record
     * with a null argument and true.
     */
    public static void savePayResult(DbConnection dbConnection, OrderResult result) {
        BookDao.getInstance().insertPurchaseRecord(dbConnection, result);
        BookDao.getInstance().updatePurchaseState(dbConnection, result);
        DbTaskRunner.saveBookRecordSync(dbConnection, result.userId, result.itemId, result.itemType, result.companyId, result.companyIdentifier, result.identifier, null, true);
    }

    /**
     * Marks the matching tag as purchased (state 2) in memory only. When the item is not yet
     * checked, its checked flag is recomputed with hasValidItem on a connection opened on the
     * calling thread.
     */
    public static void markPurchased(BaseItem BaseItem, BookTag bookTag) {
        if (BaseItem == null || BaseItem.tags == null || BaseItem.tags.isEmpty()) {
            return;
        }
        if (bookTag != null) {
            BookTag target = findItemById(BaseItem, bookTag.id);
            if (target != null) {
                target.purchaseState = 2;
            }
        }
        if (!BaseItem.checked) {
            DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
            try {
                BaseItem.checked = hasValidItem(dbConnection, BaseItem.tags);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Receivers read the flags by extra key, not by parameter name: isDecryptSuccess goes under
     * KEY_IS_DUPLICATE and isAfterOrder under KEY_HAS_PAY_ENTITY. KEY_PAY_ENTITY is left out when
     * result is null.
     */
    public static void sendPaySuccess(OrderResult result, boolean isDecryptSuccess, boolean isAfterOrder) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_SUCCESS");
        if (result != null) {
            intent.putExtra("KEY_PAY_ENTITY", result);
        }
        intent.putExtra("KEY_IS_DUPLICATE", isDecryptSuccess);
        intent.putExtra("KEY_HAS_PAY_ENTITY", isAfterOrder);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Checks run from cheapest to dearest: free items pass first, then an id list holding bookId
     * as a decimal string (bookId 42 matches "42"), and only then the database-backed
     * hasValidItem.
     */
    public static boolean hasAccess(DbConnection dbConnection, int bookId, boolean isFree, ArrayList<String> idList, ArrayList<BookTag> children) {
        if (isFree) {
            return true;
        }
        if (idList != null && !idList.isEmpty()) {
            if (idList.contains(String.valueOf(bookId))) {
                return true;
            }
        }
        return hasValidItem(dbConnection, children);
    }

    /**
     * Times are in seconds. A start or expiration time of -1 means not loaded yet; it is filled
     * from the database and cached on the tag. The loop stops at the first valid child.
     * A member must be signed in whenever a non-lifetime purchase is checked.
     */
    public static boolean hasValidItem(DbConnection dbConnection, ArrayList<BookTag> children) {
        boolean hasValidItem = false;
        if (children != null && !children.isEmpty()) {
            long current = System.currentTimeMillis()/1000;
            for (BookTag bookTag : children) {
                // Tags in any other state, or in state 2 but of none of the three kinds, leave the
                // result false, since the loop has already stopped at any earlier true.
                if (bookTag.purchaseState == 2) {
                    if (AppStateChecks.isLifetime(bookTag)) {
                        hasValidItem = true;
                    } else if (AppStateChecks.isTypeOne(bookTag)) {
                        if (bookTag.expirationTime == -1) {
                            bookTag.expirationTime = BookDao.getInstance().queryPurchaseTime(dbConnection, bookTag.companyId, bookTag.itemType, VVPApplication.instance.user.id, bookTag.id, "expiration_time");
                        }
                        // Inclusive bound. Example: current 1000 with expiration 1000 is valid;
                        // with expiration 999 it is not.
                        hasValidItem = current <= bookTag.expirationTime;
                    } else if (AppStateChecks.isTypeTwo(bookTag)) {
                        if (bookTag.startTime == -1) {
                            bookTag.startTime = BookDao.getInstance().queryPurchaseTime(dbConnection, bookTag.companyId, bookTag.itemType, VVPApplication.instance.user.id, bookTag.id, "start_time");
                        }

                        if (bookTag.expirationTime == -1) {
                            bookTag.expirationTime = BookDao.getInstance().queryPurchaseTime(dbConnection, bookTag.companyId, bookTag.itemType, VVPApplication.instance.user.id, bookTag.id, "expiration_time");
                        }
                        // Both ends of the window are inclusive.
                        hasValidItem = bookTag.startTime <= current && current <= bookTag.expirationTime;
                    }
                }
                if (hasValidItem) {
                    break;
                }
            }
        }
        return hasValidItem;
    }

    /**
     * Same rules as hasValidItem for a single tag, but it never reads the database. A type-one or
     * type-two time still at -1 therefore counts as expired, because current is never ≤ -1.
     */
    public static boolean isItemValid(BookTag item) {
        boolean valid = false;
        long current = System.currentTimeMillis()/1000;
        if (item != null && item.purchaseState == 2) {
            if (AppStateChecks.isLifetime(item)) {
                valid = true;
                return valid;
            }
            if (AppStateChecks.isTypeOne(item)) {
                if (current <= item.expirationTime) {
                    valid = true;
                    return valid;
                }
            } else if (AppStateChecks.isTypeTwo(item)) {
                if (item.startTime <= current && current <= item.expirationTime) {
                    valid = true;
                    return valid;
                }
            }
        }
        return valid;
    }

    public static void sendPayFail() {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_FAIL");
        BroadcastSender.sendBroadcast(intent);
    }

    public static void checkPurchaseSync() {
        if (VVPApplication.instance.user != null) {
            // The signed-in member's id is the key passed both to needsPurchaseSync and to
            // syncPurchases.
            final int channelKey = VVPApplication.instance.user.id;
            // The channel key is captured before the task starts.
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                    try {
                        boolean needSync;
                        try {
                            // A failed lookup counts as no sync needed, so the check never reports
                            // an error.
                            needSync = BookDao.getInstance().needsPurchaseSync(dbConnection, channelKey);
                        } catch (SQLException e) {
                            ErrorLogger.log(e);
                            needSync = false;
                        }
                        // syncPurchases queues a task of its own, so this connection is closed
                        // before the fetch starts.
                        if (needSync && ServerApi.isNetworkConnected()) {
                            syncPurchases(channelKey);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
    }
}
