/*
 * Base fragment for a pull-to-refresh list of channels that talks to the rest of the app through
 * local broadcasts. Most broadcasts it receives carry volleyTag in their action. Network loads run
 * on the application executor: the cache age is checked in the database, and page data is fetched
 * and handed to PageDataLoader. Results come back as a "return_page_data" broadcast, whose
 * channels are read from the activity's data cache into the adapter. Subclasses must call
 * setPageParams, findViews, loadPositionArray, setupRecyclerView and bindListeners in that order
 * before any data arrives, because the receiver and the loaders use refreshLayout, titleBar and
 * adapter unguarded.
 */
package com.bravano.vvportal.fragment.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.listener.OnRefreshListener;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.list.ListItemAnimator;
import com.bravano.vvportal.adapter.CategoryListAdapter;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppInitHelper;
import com.bravano.vvportal.bookops.PageDataLoader;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.Map;

public abstract class BookListFragment
        extends RvPositionFragment
        implements OnRefreshListener,
        ProgressListener {

    private DataReceiver receiver;
    /**
     * A value of -2 switches to the range-based cache check in loadBookData and makes
     * pull-to-refresh go through onReset.
     */
    private int pageType;
    /**
     * Identifies the page in the data cache and in requests. Values 1 and 3 also set the type
     * flags.
     */
    private int pageDataId;
    private int cacheType;
    private int channelAppId;
    /**
     * Unique per fragment instance and kept across recreation. It suffixes broadcast actions so
     * only this fragment's replies match, tags network requests for cancelRequests, and keys the
     * saved position array.
     */
    protected String volleyTag;
    /**
     * Passed to the search. The button is enabled only when this is not -1, and nothing here ever
     * disables it again.
     */
    public int targetPosition;
    public boolean journalLastPage;
    public boolean journal;
    public boolean journalWithSeries;
    /**
     * Set only in setPageParams, when pageDataId is 1 (isTypeOne) or 3 (isTypeThree). Only these
     * pages track journalLastPage.
     */
    private boolean isTypeOne;
    private boolean isTypeThree;
    protected boolean isTablet;
    protected boolean isCompact;
    protected boolean isEnabled;

    // ui
    protected SuperTitleBar titleBar;
    protected PullRefreshRecyclerView refreshLayout;
    protected RecyclerView recyclerView;
    protected CategoryListAdapter adapter;

    /**
     * Maps an item position to the index reported by onProgressChanged. It is parked in the
     * activity's data cache under volleyTag across recreation.
     */
    protected SparseIntArray positionArray;

    protected BookStoreActivity activity;

    protected LinearLayoutManager layoutManager;

    class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving after the host activity is gone are dropped before they touch
            // any views.
            if (BroadcastSender.isActivityDestroyed(activity)) return;

            String action = intent.getAction();
            if (action.equals("quit_viewer")
                    || action.equals("has_get_book_detail")
                    || action.equals("update_item_success")
                    || action.equals("update_item_list_success")
                    || action.equals("quit_service_activity")) {
                // Each action in this group asks for fresh data from the database, except an
                // update_item_list_success for this same page. With pageDataId 5, an extra of 5 is
                // skipped, while 7 or a missing extra (-1) triggers a reload.
                if (!action.equals("update_item_list_success")
                        || intent.getIntExtra("bundle_key_page_data_id", -1) != pageDataId) {
                    sendRecDataBroadcast(true, false, false);
                }
            } else if (action.equals("return_page_data" + volleyTag)) {
                applyReturnedData(intent);
            } else if (action.equals("page_data_success" + volleyTag)) {
                // A fresh server load scrolls back to the top and requests database data with the
                // saved positions cleared.
                setRvPosition(0);
                sendRecDataBroadcast(true, true, true);
                BroadcastSender.sendRecRefresh();
            } else if (action.equals("page_data_fail" + volleyTag)) {
                showLoadError();
            } else if (action.equals("login_success") || action.equals("logout_success")) {
                reloadAfterLogin();
            } else if (action.contentEquals("app_get_app_info_success" + volleyTag)) {
                refreshData();
            }
        }
    }

    private void applyReturnedData(Intent intent) {
        boolean clearPositionAry = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean isSetPosition = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        ArrayList<Channel> channels = activity.getDataCache().getPageList(pageDataId);
        // A missing cache entry is treated as an empty page, so the adapter is still updated and
        // loading still ends.
        if (channels == null) channels = new ArrayList<>();

        resetLoadingState();

        // Scrolling into an empty adapter is pointless, so a requested scroll is cancelled. A
        // pending restore scroll via resetRvPosition still goes ahead.
        if (adapter.getDataSize() == 0) isSetPosition = false;

        if (!channels.isEmpty()) {
            // The first channel's company id becomes the search target (searches run within it).
            setTargetPosition(channels.get(0).catalogType);
            updateSearchButton(targetPosition);
        }

        parseJournal(channels);

        updateRefreshIntercept();

        adapter.setBooks(channels, clearPositionAry);

        // getRvPosition clears resetRvPosition, so the restore scroll after recreation happens
        // only once.
        if (isSetPosition || resetRvPosition) {
            int rvPosition = getRvPosition();
            recyclerView.scrollToPosition(rvPosition);
        }

        onDataLoaded();
    }

    protected abstract void onDataLoaded();

    private void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    private void updateSearchButton(int targetPosition) {
        if (targetPosition != -1)
            titleBar.setBtnSearchClickable(true);
    }

    /**
     * Reached from the executor thread and from the network callback, so the UI work is posted to
     * the main thread.
     */
    private void showLoadError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onPageDataFailed();
                resetLoadingState();
            }
        });
    }

    private void resetLoadingState() {
        VVPApplication.instance.isRefreshing = false;

        // May run before findViews has set the layout, for example from an early broadcast.
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
    }

    /**
     * volleyTag must already be set, since six actions here embed it.
     */
    private void registerReceiver() {
        receiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("return_page_data" + volleyTag);
        filter.addAction("page_data_success" + volleyTag);
        filter.addAction("page_data_fail" + volleyTag);
        filter.addAction("has_get_book_detail");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("quit_viewer");
        filter.addAction("update_item_success");
        filter.addAction("update_item_list_success");
        filter.addAction("quit_service_activity");
        filter.addAction("app_get_app_info_success" + volleyTag);
        BroadcastSender.registerReceiver(receiver, filter);
    }

    private void reloadAfterLogin() {
        setRvPosition(0);
        // After login or logout the list reloads from the database, cleared and scrolled to the
        // top.
        sendRecDataBroadcast(true, true, true);
    }

    protected abstract CategoryListAdapter createAdapter(int pageDataId);

    @Override
    public void onPullProgress(float percent) {

    }

    @Override
    public void onProgressChanged(int index, int position) {
        positionArray.put(position, index);
    }

    protected void setPageParams(int pageDataId, int pageType, int channelAppId, int cacheType, int target) {
        setTargetPosition(target);
        this.pageDataId = pageDataId;
        this.cacheType = cacheType;
        this.pageType = pageType;
        this.channelAppId = channelAppId;
        isTypeOne = pageDataId == 1;
        isTypeThree = pageDataId == 3;
    }

    @Override
    public void onProgressFlagChanged(int channelSort, boolean state) {
        // Only pages 1 and 3 record the journal flag and notify the activity.
        if (isTypeOne || isTypeThree) {
            this.journalLastPage = state;
            activity.onJournalChanged(true);
        }
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a BookStoreActivity, or this cast throws ClassCastException.
        activity = (BookStoreActivity) getActivity();
    }

    protected abstract void onPrepareData(Bundle savedInstanceState);

    protected void bindListeners(View view) {
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findFirstVisibleItemPosition returns -1 on an empty list, and setRvPosition
                // ignores it, keeping the last real position.
                if (layoutManager != null)
                    setRvPosition(layoutManager.findFirstVisibleItemPosition());
            }
        });

        titleBar.setTitleClickListener(new TitleClickListener() {
            @Override
            public void onIconClick() {
                activity.onTitleIconClick();
            }

            @Override
            public void onBackClick() {
                onTitleBack();
            }

            @Override
            public void onRightClick() {
                onTitleRight();
            }

            @Override
            public void onSearchClick() {
                onSearch(null);

            }

            @Override
            public void onMoreClick() {
                onTitleMore();
            }
        });
        // The root view consumes every touch, so touches are not passed on to whatever lies
        // beneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    protected void findViews(View view, int refreshLayoutId, int titleBarId) {
        //RefreshLayout
        refreshLayout = (PullRefreshRecyclerView) view.findViewById(refreshLayoutId);
        // The list is the view held inside the pull-refresh layout, not a separate id in the
        // layout.
        recyclerView = (RecyclerView) refreshLayout.getRefreshView();

        //SuperTitleBar
        titleBar = (SuperTitleBar) view.findViewById(titleBarId);
    }

    protected abstract void onSearch(String type);

    /**
     * A page is a journal when its first channel's owner is 15. It also has series when the last
     * series has type 14, or, failing that, when there are two or more series and the first has
     * type 14. Types [14, 3] give true; [3] gives false. Null series entries are skipped.
     */
    public void parseJournal(ArrayList<Channel> channels) {
        journalWithSeries = false;
        journal = false;

        if (!channels.isEmpty()) {
            Channel channel = channels.get(0);
            if (channel.owner == 15) {
                journal = true;

                if (!channel.series.isEmpty()) {
                    Series lastSeries = channel.series.get(channel.series.size() - 1);
                    if (lastSeries != null && lastSeries.seriesType == 14) {
                        journalWithSeries = true;

                    } else if (channel.series.size() > 1) {
                        Series firstSeries = channel.series.get(0);
                        if (firstSeries != null && firstSeries.seriesType == 14) {
                            journalWithSeries = true;

                        }
                    }
                }
            }
        }
    }

    protected void loadData(boolean cache) {
        loadBookData(cache, 1526448599);
    }

    /**
     * Without a network connection the error shows at once and no background work starts.
     * Otherwise the cache check and the request run on the executor. When the cache is still fresh
     * and cache is true, nothing is requested and nothing is broadcast.
     */
    protected void loadBookData(final boolean cache, final int code) {
        if (ServerApi.isNetworkConnected()) {
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean gotoApi = false;
                    DbConnection db = DbConnectionManager.getInstance().openDatabase();
                    try {
                        if (!(pageType == -2)) {
                            if (!cache || ServerApi.isCacheExpired(db, pageType)) {
                                gotoApi = true;
                            }
                        } else {
                            // The range check also takes the page id and request code into
                            // account.
                            if (!cache || ServerApi.isCacheExpiredWithRange(db, pageType, pageDataId, code)) {
                                gotoApi = true;
                            }
                        }

                        if (gotoApi) {
                            String channelAppId;

                            if (AppTypeCheck.isSpecialCode(code)) {
                                channelAppId = String.valueOf(pageDataId);

                            } else {
                                // An appId of 12 with pageDataId 3 sends "12,3". Special codes
                                // send only the page id.
                                channelAppId = VVPApplication.instance.user.appId + "," + pageDataId;
                            }

                            ServerApi.requestPageData(volleyTag, channelAppId, code, new ResponseCallback() {
                                @Override
                                public void onSuccess(String result, Map<String, String> head) {
                                    PageDataLoader.getInstance().loadPage(result, pageType, pageDataId, code, volleyTag);
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    showLoadError();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        showLoadError();
                        ErrorLogger.log(ex);
                    } finally {
                        // Pairs with openDatabase above and runs even on failure. It closes once
                        // the request has been started, not when it completes.
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                }
            });
        } else {
            showLoadError();
        }
    }

    /**
     * The scroll and clear flags use the same extra keys that applyReturnedData reads back from
     * the reply.
     */
    protected void sendRecDataBroadcast(boolean getFromDB, boolean clearPosition, boolean setPosition) {
        Intent intent = new Intent("get_rec_data");
        intent.putExtra("bundle_key_whether_get_db_data", getFromDB);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", clearPosition);
        intent.putExtra("bundle_key_whether_scroll_rv", setPosition);
        intent.putExtra("bundle_key_page_data_page_volley_tag", volleyTag);
        intent.putExtra("bundle_key_page_data_id", pageDataId);
        intent.putExtra("bundle_key_channel_app_id", channelAppId);
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    protected abstract void refreshData();

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
            journalWithSeries = savedInstanceState.getBoolean("KEY_JOURNAL_WITH_SERIES", false);
            journal = savedInstanceState.getBoolean("KEY_JOURNAL", false);
            journalLastPage = savedInstanceState.getBoolean("KEY_JOURNAL_LAST_PAGE", false);
        } else {
            // The class name plus the current time in milliseconds keeps tags of different
            // fragment instances apart.
            volleyTag = getClass().getSimpleName() + System.currentTimeMillis();
        }
    }

    @Override
    public void onPullRefresh() {
        VVPApplication.instance.isRefreshing = true;
        // The default onReset does nothing, so a -2 page relies on its subclass to reload.
        if (pageType == -2) {
            onReset();
        } else {
            loadData(false);
        }

        // A token request is made on every pull, whichever load path ran.
        AppInitHelper.requestToken(volleyTag, volleyTag);
    }

    @Override
    public void onPullLoadMore() {
    }

    protected void onReset() {
    }

    protected abstract void onTitleBack();

    protected abstract void onTitleRight();

    protected abstract void onTitleMore();

    protected void loadPositionArray() {
        positionArray = activity.getDataCache().getPagerPosition(volleyTag);
        // No saved array for this volleyTag means a fresh, empty one.
        if (positionArray == null) {
            positionArray = new SparseIntArray();
        }
    }

    protected void updateRefreshIntercept() {
        if (journal) {
            // Journal pages turn the pull-to-refresh intercept off; all other pages keep it on.
            refreshLayout.setPTRRecyclerViewIntercept(false);
        } else {
            refreshLayout.setPTRRecyclerViewIntercept(true);
        }
    }

    protected void setupRecyclerView() {
        // The adapter takes pageDataId, so setPageParams must run first.
        adapter = createAdapter(pageDataId);

        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setHasFixedSize(true);
        // A row shown again is bound again: a cached row's covers come back cleared.
        recyclerView.setItemViewCacheSize(0);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        updateSearchButton(targetPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = AppTypeCheck.isTypeOne();
        isCompact = AppTypeCheck.isTypeFour();
        isEnabled = AppTypeCheck.isTypeThreeOrFive();

        // restoreState sets volleyTag, which registerReceiver needs for its actions, so the order
        // matters.
        restoreState(savedInstanceState);

        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastSender.unregisterReceiver(receiver);
        // Cancels only network requests tagged with this fragment's volleyTag.
        VVPApplication.instance.cancelRequests(volleyTag);
        if (adapter != null)
            adapter.releaseHolders();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", volleyTag);
        outState.putBoolean("KEY_JOURNAL_WITH_SERIES", journalWithSeries);
        outState.putBoolean("KEY_JOURNAL_LAST_PAGE", journalLastPage);
        outState.putBoolean("KEY_JOURNAL", journal);

        // The position array goes into the activity's data cache rather than the Bundle. It is
        // found again through the volleyTag saved just above.
        activity.getDataCache().putPagerPosition(volleyTag, positionArray);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.resumeHolders();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.pauseHolders();
    }
}
