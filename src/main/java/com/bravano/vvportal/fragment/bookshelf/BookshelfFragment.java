/*
 * Serves bookshelf, page, category, purchase, message and search data to other screens over
 * broadcasts, and keeps shared screen state across activity recreation. A receiver registered in
 * onCreate maps each request action to a load method, which reads its options from the intent
 * extras and then queries the local databases on the application executor. Each load ends by
 * broadcasting a reply action. Some replies carry the data. For book sets, pages and categories
 * the data stays in fields and the reply carries only flags. Setters and getters hold bitmaps,
 * pager positions and task objects that callers park here.
 */
package com.bravano.vvportal.fragment.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.database.ShelfLoader;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Bookmark;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.task.CountTask;
import com.bravano.vvportal.task.LoadTask;
import com.bravano.vvportal.task.SyncTask;
import com.bravano.vvportal.task.UpdateTask;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BookshelfFragment extends BaseFragment {
    /**
     * Returned by getBitmap only to a caller that names the same key it was stored under.
     */
    private Bitmap bitmap;

    // bitmap 对应的key
    private String bitmapKey;

    /**
     * Independent of the keyed bitmap: set, read and cleared without any key check.
     */
    private Bitmap cover;

    private ArrayList<BookItem> items;

    /**
     * A single set of pager positions, separate from the keyed sets in pagerPositionMap.
     */
    private SparseIntArray pagerPositions;

    /**
     * Pager positions per string key. The map is created in onCreate, so putPagerPosition and
     * getPagerPosition work only after it has run.
     */
    private HashMap<String,SparseIntArray> pagerPositionMap;

    /**
     * 按页面id缓存的频道列表。
     */
    private SparseArray<ArrayList<Channel>> pageLists;

    /**
     * Filled by loadCategories on a worker thread. A later request may reuse it when it asks not
     * to read the database.
     */
    private ArrayList<Catalog> categories;
    /**
     * Filled by loadBookSets on a worker thread and read through getBookSets. Its reply broadcast
     * carries only flags, not this list.
     */
    private ArrayList<Channel> bookSets;

    /**
     * The four task fields are only stored and returned here. Because the fragment is retained,
     * they survive activity recreation with it.
     */
    private LoadTask bookSetHolder;

    private SyncTask messageHolder;

    private CountTask settings;

    private UpdateTask purchaseHolder;

    /**
     * 广播接收器，用于处理数据请求
     */
    private RequestReceiver receiver;

    /**
     * The key check runs first. Example: after setBitmap(b, "k"), getBitmap("k") returns b and
     * getBitmap("x") returns null. If the stored key is null or empty, every call returns null.
     */
    public Bitmap getBitmap(String bitmapKey) {
        if (!TextUtils.isEmpty(this.bitmapKey) && this.bitmapKey.equals(bitmapKey)) {
            return bitmap;
        }else {
            return null;
        }
    }

    public ArrayList<BookItem> getItems() {
        return items;
    }

    /**
     * The key is the category id used by loadPages. This returns null until a load for that id has
     * finished.
     */
    public ArrayList<Channel> getPageList(int catalogId) {
        return pageLists.get(catalogId);
    }


    /**
     * Nothing to do on attach; all setup is in onCreate.
     */
    @Override
    protected void onAttachContext(Context context) {

    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
    }

    /**
     * Stores the bitmap and key together so getBitmap can match them. A null or empty key makes
     * the bitmap unreachable through getBitmap.
     */
    public void setBitmap(Bitmap bitmap, String bitmapKey) {
        this.bitmap = bitmap;
        this.bitmapKey = bitmapKey;
    }

    public void setPagerPositions(SparseIntArray pagerPositions) {
        this.pagerPositions = pagerPositions;
    }

    public void setBookSetHolder(LoadTask bookSetHolder) {
        this.bookSetHolder = bookSetHolder;
    }

    public void setMessageHolder(SyncTask messageHolder) {
        this.messageHolder = messageHolder;
    }

    public void setSettings(CountTask settings) {
        this.settings = settings;
    }

    public void setPurchaseHolder(UpdateTask purchaseHolder) {
        this.purchaseHolder = purchaseHolder;
    }

    public void putPagerPosition(String key, SparseIntArray value) {
        pagerPositionMap.put(key, value);
    }

    public void setItems(ArrayList<BookItem> items) {
        this.items = items;
    }

    public Bitmap getCover() {
        return cover;
    }

    /**
     * Returns null for a key never put.
     */
    public SparseIntArray getPagerPosition(String key) {
        return pagerPositionMap.get(key);
    }

    public void clearCover() {
        cover = null;
    }

    public SparseIntArray getPagerPositions() {
        return pagerPositions;
    }

    public CountTask getSettings() {
        return settings;
    }

    public LoadTask getBookSetHolder() {
        return bookSetHolder;
    }

    public UpdateTask getPurchaseHolder() {
        return purchaseHolder;
    }

    public SyncTask getMessageHolder() {
        return messageHolder;
    }

    public ArrayList<Channel> getBookSets() {
        return bookSets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both maps must exist before the receiver is registered, because a request handled by
        // loadPages reads pageLists as soon as it arrives.
        pageLists = new SparseArray<>();
        pagerPositionMap = new HashMap<>();
        // Retained, so the fields above keep their values when the activity is recreated, and
        // onDestroy runs only when the fragment is finally removed.
        setRetainInstance(true);
        registerRequestReceiver();
    }

    @Override
    public void onDestroy() {
        // Stops taking requests before teardown; the receiver was registered once, in onCreate.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Reads the purchased ids first, passes them into the series load, then broadcasts the series.
     * Each open of the two connection managers is matched by a close in finally, so a failed query
     * still releases both. On failure the error is logged and no reply is sent; the other load
     * methods follow the same pattern.
     */
    private void loadSeries(final int seriesId, final boolean hasPaid) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    ArrayList<String> selectTags = BookDao.getInstance().loadPurchasedIds(dbConnection);
                    Series series = LocalDataRepository.getInstance().loadSeries(dbConnection, dbConnection2, seriesId, true, hasPaid, selectTags, true, -1);
                    sendSeriesData(series);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Does nothing, not even reply, when no user is signed in. The user id, company id and scroll
     * flag are read on the calling thread before the work is queued.
     */
    private void loadMessages(Intent intent) {
        if (VVPApplication.instance.user != null) {
            final int fui = VVPApplication.instance.user.id;
            final int cid = VVPApplication.instance.user.companyId;
            final boolean whetherScrollToTop = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                    DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                    try {
                        ArrayList<Announcement> list = LocalDataRepository.getInstance().loadMessages(dbConnection, dbConnection2, fui, cid);
                        sendMessages(list, whetherScrollToTop);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    /**
     * Needs only the first database, so only its manager is opened and closed.
     */
    private void loadSearchKeywords() {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    ArrayList<String> list = LocalDataRepository.getInstance().loadSearchKeywords(dbConnection);
                    sendSearchKeywords(list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Same single-connection pattern as loadSearchKeywords, replying on the record action.
     */
    private void loadSearchRecords() {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    ArrayList<String> list = LocalDataRepository.getInstance().loadRecentSearches(dbConnection);
                    sendSearchRecords(list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Loads the user's shelf and records as two lists keyed "shelf" and "record", sorts only the
     * shelf, and sends both with the flag echoed back. Without a signed-in user nothing is queued
     * and no reply goes out.
     */
    private void loadShelf(final boolean whetherUpdateFlag) {
        if (VVPApplication.instance.user != null) {
            final int fui = VVPApplication.instance.user.id;

            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                    DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                    try {
                        HashMap<String, ArrayList> recordSlices = ShelfLoader.getInstance().loadShelfAndRecords(dbConnection, dbConnection2, fui);
                        ArrayList<Progress> shelfSlice = recordSlices.get("shelf");
                        // A missing shelf list is sent as null rather than replaced by an empty
                        // one. Example: progress times 100, 300, 200 come out as 300, 200, 100.
                        if(shelfSlice != null) {
                            // 按progressTime倒序排列
                            Collections.sort(shelfSlice, new Comparator<Progress>() {
                                @Override
                                public int compare(Progress o1, Progress o2) {
                                    // The two progressTime values are compared directly, so a gap of
                                    // any size keeps its sign and the later item sorts first.
                                    return Long.compare(o2.progressTime, o1.progressTime);
                                }
                            });
                        }
                        // The record list keeps the order the loader gave it.
                        ArrayList<Progress> recordSlice = recordSlices.get("record");
                        sendShelfData(whetherUpdateFlag, shelfSlice, recordSlice);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    /**
     * Unlike loadMessages, the user check runs on the worker thread. With no user, the database is
     * opened and closed without a reply.
     */
    private void loadServiceData(Intent intent) {
        final boolean whetherScrollToTop = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        ArrayList<ArrayList<Bookmark>> data = LocalDataRepository.getInstance().loadServiceRecords(dbConnection, VVPApplication.instance.user.id);
                        sendServiceData(data, whetherScrollToTop);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Answers from the cache only when the caller sets the database flag to false and a non-empty
     * list is cached for the category. The flag defaults to true, so a request without it takes
     * the database path. On that path a missing category id (-1) queues nothing and sends no
     * reply.
     */
    private void loadPages(Intent intent) {
        boolean whetherGetDataFromDb = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean whetherClearPagerPositionArray = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final boolean whetherScrollToTop = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        final String volleyTag = intent.getStringExtra("bundle_key_page_data_page_volley_tag");
        final int categoryId = intent.getIntExtra("bundle_key_page_data_id", -1);
        final int cid = intent.getIntExtra("bundle_key_channel_app_id", -1);

        final ArrayList<Channel> pageList = pageLists.get(categoryId);
        if(!whetherGetDataFromDb && pageList != null && !pageList.isEmpty()) {
            // The reply action ends with the volley tag, so only receivers registered for that
            // exact action get it. A missing tag makes the action end in "null".
            sendPageData(whetherClearPagerPositionArray, whetherScrollToTop, volleyTag);
        } else {
            if(categoryId != -1) {
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // One read at a time, as for the purchases: a read made while the server's
                        // page was half saved never replaces a later one.
                        synchronized (BookshelfFragment.this) {
                            DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                            DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                            try {
                                ArrayList<Channel> channels = LocalDataRepository.getInstance().loadChannelsByApp(dbConnection, dbConnection2, categoryId, cid);
                                // Stored before the reply, so a receiver that calls getPageList on
                                // hearing it finds the new list.
                                pageLists.put(categoryId, channels);
                                sendPageData(whetherClearPagerPositionArray, whetherScrollToTop, volleyTag);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            } finally {
                                DbConnectionManager.getInstance().closeDatabase();
                                DbConnectionManager2.getInstance().closeDatabase();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same cache rule as loadPages: the cached categories answer only when the database flag is
     * false and the list is non-empty.
     */
    private void loadCategories(Intent intent) {
        boolean whetherGetDataFromDb = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean whetherScrollToTop = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        if(!whetherGetDataFromDb && categories != null && !categories.isEmpty()) {
            sendCategoryData(whetherScrollToTop);
        } else {
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                    try {
                        categories = LocalDataRepository.getInstance().loadCategories(dbConnection, -1);
                        sendCategoryData(whetherScrollToTop);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    /**
     * Always reads the database; purchases have no cached copy.
     */
    private void loadPurchases(Intent intent) {
        final boolean whetherScrollToTop = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // One read and its answer at a time, so the last answer is of the latest read: an
                // earlier read of purchases since changed never lands after it.
                synchronized (BookshelfFragment.this) {
                    // This is the same monitor that loadPages takes, so a purchase read and a page
                    // read never overlap either.
                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                    DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                    try {
                        ArrayList<DownloadTask> progressList = BookDao.getInstance().loadDownloadTasks(dbConnection, dbConnection2);
                        sendPurchases(progressList, whetherScrollToTop);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    /**
     * Same cache rule as loadCategories, with the pager-clear flag passed through to the reply.
     */
    private void loadBookSets(Intent intent) {
        boolean whetherGetDataFromDb = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean whetherClearPagerPositionArray = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final boolean whetherScrollToTop = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        if (!whetherGetDataFromDb && bookSets != null && !bookSets.isEmpty()) {
            sendBookSetData(whetherClearPagerPositionArray, whetherScrollToTop);
        } else {
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
                    DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
                    try {
                        // The field is replaced only on success. If the load throws, the earlier
                        // list stays and no reply goes out.
                        bookSets = LocalDataRepository.getInstance().loadChannelsByLocation(dbConnection, dbConnection2, 5);
                        sendBookSetData(whetherClearPagerPositionArray, whetherScrollToTop);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    /**
     * A missing series id (-1) means nothing is loaded and no reply is sent. The pay status
     * defaults to false.
     */
    private void loadSeriesStatus(Intent intent) {
        final int sId = intent.getIntExtra("key_bookshelf_series_id", -1);
        final boolean payStatus = intent.getBooleanExtra("key_bookshelf_pay_status", false);
        if (sId != -1) {
            loadSeries(sId, payStatus);
        }
    }

    /**
     * The update flag defaults to false and is echoed unchanged in the shelf reply.
     */
    private void loadShelfFlag(Intent intent) {
        boolean whetherUpdateFlag = intent.getBooleanExtra("key_bs_update_flag", false);
        loadShelf(whetherUpdateFlag);
    }

    /**
     * Each send method builds one reply action for one request action. Data, when sent, goes under
     * key_data_frag_data.
     */
    private void sendSeriesData(Series series) {
        Intent in = new Intent("bs_series_return_data");
        in.putExtra("key_data_frag_data", series);
        BroadcastSender.sendBroadcast(in);
    }

    /**
     * The shelf goes under the main data key and the record list under the second key.
     */
    private void sendShelfData(boolean whetherUpdateFlag, ArrayList<Progress> shelfSlice, ArrayList<Progress> recordSlice) {
        Intent in = new Intent("bs_return_data");
        in.putExtra("key_data_frag_data", shelfSlice);
        in.putExtra("key_data_frag_data_2", recordSlice);
        in.putExtra("key_bs_update_flag", whetherUpdateFlag);
        BroadcastSender.sendBroadcast(in);
    }

    private void sendMessages(ArrayList<Announcement> list, boolean whetherScrollToTop) {
        Intent in = new Intent("per_return_msg");
        in.putExtra("key_data_frag_data", list);
        in.putExtra("bundle_key_whether_scroll_rv", whetherScrollToTop);
        BroadcastSender.sendBroadcast(in);
    }

    /**
     * Carries flags only; the book sets themselves are read from the fragment through getBookSets.
     */
    private void sendBookSetData(boolean whetherClearPagerPositionArray, boolean whetherScrollToTop) {
        Intent in = new Intent("return_book_set_data");
        in.putExtra("bundle_key_whether_clear_pager_position_array", whetherClearPagerPositionArray);
        in.putExtra("bundle_key_whether_scroll_rv", whetherScrollToTop);
        BroadcastSender.sendBroadcast(in);
    }

    private void sendPageData(boolean whetherClearPagerPositionArray, boolean whetherScrollToTop, String volleyTag) {
        Intent in = new Intent("return_page_data" + volleyTag);
        in.putExtra("bundle_key_whether_scroll_rv", whetherScrollToTop);
        in.putExtra("bundle_key_whether_clear_pager_position_array", whetherClearPagerPositionArray);
        BroadcastSender.sendBroadcast(in);
    }

    /**
     * Carries only the scroll flag; the categories stay in the categories field.
     */
    private void sendCategoryData(boolean whetherScrollToTop) {
        Intent in = new Intent("return_category_data");
        in.putExtra("bundle_key_whether_scroll_rv", whetherScrollToTop);
        BroadcastSender.sendBroadcast(in);
    }

    private void sendServiceData(ArrayList<ArrayList<Bookmark>> data, boolean whetherScrollToTop) {
        Intent in = new Intent("return_service_data");
        in.putExtra("key_data_frag_data", data);
        in.putExtra("bundle_key_whether_scroll_rv", whetherScrollToTop);
        BroadcastSender.sendBroadcast(in);
    }

    private void sendSearchRecords(ArrayList<String> records) {
        Intent in = new Intent("search_return_record");
        in.putExtra("key_data_frag_data", records);
        BroadcastSender.sendBroadcast(in);
    }

    private void sendPurchases(ArrayList<DownloadTask> progressList, boolean whetherScrollToTop) {
        Intent in = new Intent("per_return_purchase");
        in.putExtra("key_data_frag_data", progressList);
        in.putExtra("bundle_key_whether_scroll_rv", whetherScrollToTop);
        BroadcastSender.sendBroadcast(in);
    }

    private void sendSearchKeywords(ArrayList<String> keywords) {
        Intent keywordIntent = new Intent("search_return_keyword");
        keywordIntent.putExtra("key_data_frag_data", keywords);
        BroadcastSender.sendBroadcast(keywordIntent);
    }

    /**
     * Ten request actions, each matched by one case in RequestReceiver. An action added here
     * without a case is received and ignored.
     */
    private void registerRequestReceiver() {
        IntentFilter filter = new IntentFilter();
        receiver = new RequestReceiver();

        filter.addAction("get_book_set_data");
        filter.addAction("get_rec_data");
        filter.addAction("get_category_data");
        filter.addAction("get_service_data");
        filter.addAction("bs_get_data");
        filter.addAction("bs_series_get_data");
        filter.addAction("per_get_purchase");
        filter.addAction("per_get_msg");
        filter.addAction("search_get_keyword");
        filter.addAction("search_get_record");
        BroadcastSender.registerReceiver(receiver, filter);
    }

    /**
     * Reads each request's extras on the delivering thread; the load methods then move the
     * database work onto the executor.
     */
    class RequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch has no default, so an unlisted action has no effect.
            switch (intent.getAction()) {
                case "bs_get_data":
                    loadShelfFlag(intent);
                    break;
                case "get_book_set_data":
                    loadBookSets(intent);
                    break;
                case "bs_series_get_data":
                    loadSeriesStatus(intent);
                    break;
                case "get_category_data":
                    loadCategories(intent);
                    break;
                case "get_rec_data":
                    // get_rec_data is served by loadPages.
                    loadPages(intent);
                    break;
                case "get_service_data":
                    loadServiceData(intent);
                    break;
                case "per_get_purchase":
                    loadPurchases(intent);
                    break;
                case "per_get_msg":
                    loadMessages(intent);
                    break;
                case "search_get_keyword":
                    loadSearchKeywords();
                    break;
                case "search_get_record":
                    loadSearchRecords();
                    break;
            }
        }
    }


}
