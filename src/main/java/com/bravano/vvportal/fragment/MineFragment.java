/*
 * Shows the member's shelf as a grid under a full-width header row, and keeps it current through
 * app broadcasts. onCreateView builds the grid and adapter, registers ShelfReceiver, then asks for
 * the shelf with "bs_get_data". The reply, "bs_return_data", replaces the adapter's data. Download
 * broadcasts change only the named book's row in place. Every other registered action asks for the
 * whole shelf again. Series syncing runs only while the tab is visible, and onDestroyView undoes
 * the registration and drops pending row refreshes.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.adapter.BookShelfAdapter;
import com.bravano.vvportal.bookops.BookshelfWorker;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.DisplayUtil;

import java.util.ArrayList;

/**
 * The shelf tab: the member's recent reading (up to six covers) above the books and series on the
 * shelf, newest first, read from the local store through the data broker ("bs_get_data"). It is
 * read again when the shelf, a download or the member changes; a download's state shows on its
 * book as it goes, and the shelf's series are checked for new books (72911).
 */
public class MineFragment extends BaseFragment {
    /**
     * Caps the recent-reading header. Ten read records show the first six, and four records show
     * all four.
     */
    private static final int RECENT_MAX = 6;
    private BookShelfAdapter adapter;
    private ShelfReceiver receiver;
    /**
     * Bound to the main looper so notifyItemChanged always runs on the UI thread. Only messages
     * whose obj is an Integer row position refresh a row; other messages are ignored.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A shelf row whose state changed in the background.
            if (adapter != null && msg.obj instanceof Integer) {
                adapter.notifyItemChanged((Integer) msg.obj);
            }
        }
    };

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        ((TextView) view.findViewById(R.id.tv_mine_title)).setText(R.string.tab_mine);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_mine);
        // Five columns on a pad and three on a phone. The span is captured final because the span
        // lookup below reads it.
        final int span = DisplayUtil.isPad() ? 5 : 3;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), span);
        // The recent-reading header spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Row 0 takes every column (three on a phone), so the header stands alone; each
                // shelf item takes one cell.
                return position == 0 ? span : 1;
            }
        });
        list.setLayoutManager(layoutManager);
        // The actions are built here, where they can reach the fragment. The host is the current
        // activity, delete goes through removeFromShelf, and a click on an item whose page value
        // is 2 clears its update mark before the base click handling runs.
        ShelfActions actions = new ShelfActions() {
            @Override
            protected Activity getHost() {
                return getActivity();
            }

            @Override
            public void onDelete(View v, int index, Progress progress) {
                removeFromShelf(progress);
            }

            // A series opened shows no new books any more.
            @Override
            public void onItemClick(View v, int index, Progress progress) {
                if (progress.progressPage == 2) adapter.clearSeriesUpdate(progress.progressItem.id);
                super.onItemClick(v, index, progress);
            }
        };
        // The same actions object fills both listener slots. uiHandler is the handler whose
        // Integer messages refresh a single row.
        adapter = new BookShelfAdapter(getActivity(), new Handler(Looper.getMainLooper()), uiHandler, actions, actions);
        list.setAdapter(adapter);

        // The receiver is registered before requestShelf below, so the "bs_return_data" reply
        // cannot come back before anyone is listening.
        receiver = new ShelfReceiver();
        IntentFilter filter = new IntentFilter("bs_return_data");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("been_kick");
        filter.addAction("bs_success");
        filter.addAction("add_coll_to_bs");
        filter.addAction("download_ok");
        filter.addAction("download_start");
        filter.addAction("download_wait");
        filter.addAction("download_update_progress");
        filter.addAction("download_stop");
        filter.addAction("download_error");
        filter.addAction("quit_viewer");
        BroadcastSender.registerReceiver(receiver, filter);
        requestShelf();
        return view;
    }

    /**
     * Asks the data broker for the shelf. The answer arrives later in ShelfReceiver as
     * "bs_return_data", not as a return value.
     */
    private void requestShelf() {
        Intent intent = new Intent("bs_get_data");
        intent.putExtra("key_bs_update_flag", false);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * The shelf row goes first (a short write), so the shelf read again after the adapter's
     * clean-up (files, records, downloads) no longer holds it.
     */
    private void removeFromShelf(Progress progress) {
        // removeBooks takes a list, so the single item is wrapped in one.
        ArrayList<Progress> removed = new ArrayList<>();
        removed.add(progress);
        // The connection is closed in finally, so it is released even when removal throws. A
        // failure is only logged, and detachBook still runs.
        DbConnection db = DbConnectionManager.getInstance().openDatabase();
        try {
            BookShelfDao.getInstance().removeBooks(db, removed);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
        }
        // Runs after the database write, so a shelf read started by the adapter's clean-up no
        // longer finds the row.
        adapter.detachBook(progress.progressItem.id, progress.progressPage);
    }

    class ShelfReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the broadcast carries no book id, which is true of the non-download actions.
            int bookId = intent.getIntExtra("key_download_id", -1);
            switch (intent.getAction()) {
                // Download states update only that book's row and return at once, without reading
                // the whole shelf again.
                case "download_start":
                    adapter.markBookDownloading(bookId);
                    return;
                case "download_wait":
                    adapter.markBookWaiting(bookId);
                    return;
                case "download_update_progress":
                    adapter.updateReadProgress(bookId, intent.getIntExtra("key_download_progress", 0));
                    return;
                case "download_stop":
                    adapter.markBookPaused(bookId);
                    return;
                case "download_error":
                    adapter.markBookFailed(bookId);
                    return;
                // The only case that falls through to the data handling below the switch.
                case "bs_return_data":
                    break;
                default:
                    // Sign-in, sign-out, a kick-out, shelf changes, a finished download and
                    // closing the viewer all ask for the shelf again. The answer comes back here
                    // as "bs_return_data".
                    requestShelf();
                    return;
            }
            ArrayList<Progress> shelf = (ArrayList<Progress>) intent.getSerializableExtra("key_data_frag_data");
            // The read records come as the suggested books (ShelfLoader's "record" list).
            ArrayList<BookItem> records = (ArrayList<BookItem>) intent.getSerializableExtra("key_data_frag_data_2");
            ArrayList<BookItem> recent = new ArrayList<>();
            if (records != null) {
                // subList is only a view, so its items are copied into a new list. Math.min keeps
                // the end index inside a shorter record list.
                recent.addAll(records.subList(0, Math.min(RECENT_MAX, records.size())));
            }
            // A missing shelf extra becomes an empty list, so the adapter always gets a non-null
            // list.
            adapter.setData(shelf == null ? new ArrayList<Progress>() : shelf, recent);
            // While the tab is hidden the sync is skipped; setUserVisibleHint runs it when the tab
            // is shown.
            if (getUserVisibleHint()) syncSeries();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // adapter is null when the hint arrives before the view exists, so nothing is synced until
        // the view is built.
        if (isVisibleToUser && adapter != null) syncSeries();
    }

    // The shelf shown: its series are checked for new books and covers (72911) when the last
    // check is out of date.
    private void syncSeries() {
        // Stops at the first item whose page value is 2 and makes a single sync call with a new
        // list of every shelf book. A shelf without such an item makes no call.
        for (Progress item : adapter.getBooks()) {
            if (item.progressPage == 2) {
                BookshelfWorker.syncSeriesState(null, null, new ArrayList<>(adapter.getBooks()));
                return;
            }
        }
    }

    @Override
    public void onDestroyView() {
        BroadcastSender.unregisterReceiver(receiver);
        // Drops row refreshes still queued, so none reach the adapter of a view that is gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
