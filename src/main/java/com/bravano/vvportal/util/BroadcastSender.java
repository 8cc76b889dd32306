/*
 * Wraps the app's in-process broadcast traffic: every send, register and unregister goes through
 * LocalBroadcastManager tied to VVPApplication.instance, so intents stay inside this process and
 * are never seen by other apps. Most methods build an Intent with a fixed action string and a few
 * extras; receivers must use the same action and extra keys. handlePaySuccess is the one
 * multi-step path: it updates payment flags on the application object, then picks which broadcasts
 * to send. Some sends leave the calling thread: series purchases read the database on the app
 * executor, and sendQuitViewer hops through the executor to a delayed main-thread post.
 */
package com.bravano.vvportal.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.multimedia.playback.MultimediaService;

import java.util.ArrayList;

public final class BroadcastSender {
    /**
     * Bound to the main looper, whatever thread first loads the class; sendQuitViewer relies on it
     * posting to the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void sendKickedBroadcast() {
        sendBroadcast(new Intent("been_kick"));
    }

    public static void sendBookDetailAddCollSuccess(int bookId) {
        Intent intent = new Intent("book_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", bookId);
        sendBroadcast(intent);
    }

    public static void sendUpdateItemSuccess(int pageDataId, int bookId) {
        Intent intent = new Intent("update_item_success");
        intent.putExtra("bundle_key_item_key", pageDataId);
        intent.putExtra("bundle_key_item_id", bookId);
        sendBroadcast(intent);
    }

    /**
     * Splits on payFromViewer. If it is set, the purchase is recorded on the application object
     * (success flag, item id, period goods) and only viewer_book_pay_success is sent. Otherwise
     * both flags are cleared and, for type 1, book_pay_success is sent; any other type sends
     * series_pay_success and also starts the background book-id lookup, whose broadcast arrives
     * later from the executor. The non-viewer path then sends alipay_success_to_purchase and
     * notifies MultimediaService.
     */
    public static void handlePaySuccess(int itemId, int type, BookTag periodGoods) {

        if (VVPApplication.instance.payFromViewer) {
            // The flag is cleared before anything is sent, so a second success call without a new
            // viewer payment takes the other branch.
            VVPApplication.instance.payFromViewer = false;
            VVPApplication.instance.viewerPaySuccess = true;
            VVPApplication.instance.viewerPayItemId = itemId;
            VVPApplication.instance.viewerPayPeriodGoods = periodGoods;

            Intent intentViewerVoice = new Intent("viewer_book_pay_success");
            putPurchaseExtrasAndSend(itemId, type, intentViewerVoice, periodGoods);
        } else {
            VVPApplication.instance.payFromViewer = false;
            VVPApplication.instance.viewerPaySuccess = false;

            Intent intent = new Intent();
            if (type == 1) {
                intent.setAction("book_pay_success");
            } else {
                intent.setAction("series_pay_success");

                sendSeriesBuySuccessForBook(itemId);
            }

            putPurchaseExtrasAndSend(itemId, type, intent, periodGoods);
            sendAlipaySuccessToPurchase();
            //支付后处理多媒体
            MultimediaService.onItemPaid(itemId, type);
        }
    }

    /**
     * All purchase broadcasts share these three extra keys, so receivers of the viewer, book and
     * series actions can read them the same way.
     */
    private static void putPurchaseExtrasAndSend(int itemId, int type, Intent intent, BookTag periodGoods) {
        intent.putExtra("key_detail_item_id", itemId);
        intent.putExtra("key_detail_item_type", type);
        intent.putExtra("key_detail_period_goods", periodGoods);
        sendBroadcast(intent);
    }

    /**
     * A null receiver is ignored, so callers can unregister in teardown even if registration never
     * happened.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) LocalBroadcastManager
                .getInstance(VVPApplication.instance)
                .unregisterReceiver(receiver);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager
                .getInstance(VVPApplication.instance)
                .registerReceiver(receiver, filter);
    }

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager
                .getInstance(VVPApplication.instance)
                .sendBroadcast(intent);
    }

    public static void sendPurchaseSwitch(boolean independent) {
        Intent intent = new Intent("personal_switch_to_purchase");
        intent.putExtra("KEY_INDEPENDENT", independent);
        sendBroadcast(intent);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    public static void sendAddCollToBookshelf() {
        sendBroadcast(new Intent("add_coll_to_bs"));
    }

    public static void sendBookDetailDelCollSuccess(int bookId) {
        Intent intent = new Intent("book_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", bookId);
        sendBroadcast(intent);
    }

    public static void sendNoWifiAlert(boolean force) {
        Intent intent = new Intent("action_net_connection_no_wifi");
        intent.putExtra("FORCE_SHOW_NO_WIFI_ALERT", force);
        sendBroadcast(intent);
    }

    public static void sendRecRefresh() {
        sendBroadcast(new Intent("rec_refresh_data_to_bs"));
    }

    public static void sendSeriesDetailAddCollSuccess(int seriesId) {
        Intent intent = new Intent("series_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", seriesId);
        sendBroadcast(intent);
    }

    public static void sendGotPurchase() {
        sendBroadcast(new Intent("has_got_purchase"));
    }

    public static void sendSeriesDetailDelCollSuccess(int seriesId) {
        Intent intent = new Intent("series_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", seriesId);
        sendBroadcast(intent);
    }

    public static void sendCloseSeriesDialog() {
        sendBroadcast(new Intent("close_series_dialog"));
    }

    /**
     * The argument is stored under the page-data-id key despite its name. Three methods share the
     * update_item_list_success action: this one adds bundle_key_page_data_id, sendUpdateItemList
     * adds no extras, and sendUpdateItemListNoRefresh adds a true not-refresh flag, so receivers
     * must tell them apart by their extras.
     */
    public static void sendUpdateItemListSuccess(int type) {
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("bundle_key_page_data_id", type);
        sendBroadcast(intent);
    }

    public static void sendUpdateItemList() {
        sendBroadcast(new Intent("update_item_list_success"));
    }

    // 在后台读取专辑内的书籍ID列表并广播
    private static void sendSeriesBuySuccessForBook(final int seriesId) {
        // Runs on the app executor so the database read stays off the caller's thread.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // openDatabase here is paired with closeDatabase in the finally block, so the
                // connection is released whether the lookup succeeds or throws.
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    ArrayList<String> bookTitles = LocalDataRepository.getInstance().loadSeriesBookIds(
                            dbConnection, String.valueOf(seriesId));

                    // The extra holds the book IDs loaded for the series. If the lookup throws,
                    // the error is logged and no broadcast is sent at all.
                    Intent i = new Intent("series_buy_success_for_book");
                    i.putExtra("KEY_SERIES_BOOK_ID_LIST", bookTitles);
                    sendBroadcast(i);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void sendUpdateItemListNoRefresh() {
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("update_item_list_success_not_refresh_view", true);
        sendBroadcast(intent);
    }

    public static void sendNoWifiDeny() {
        sendBroadcast(new Intent("action_no_wifi_deny_click"));
    }

    public static void sendQuitViewer() {
        // Two hops: the executor task only posts to the main handler, and the broadcast is sent on
        // the main thread at least 500 ms later.
        VVPApplication.instance.executor.execute(() -> mainHandler.postDelayed(() -> sendBroadcast(new Intent("quit_viewer")), 500));
    }

    public static void sendGetBookDetail() {
        sendBroadcast(new Intent("has_get_book_detail"));
    }

    public static void sendMultimediaPlayEnable() {
        sendBroadcast(new Intent("multimedia_play_btn_enable"));
    }

    public static void sendCancelDataFragTask() {
        sendBroadcast(new Intent("cancel_data_frag_task"));
    }

    private static void sendAlipaySuccessToPurchase() {
        sendBroadcast(new Intent("alipay_success_to_purchase"));
    }

}
