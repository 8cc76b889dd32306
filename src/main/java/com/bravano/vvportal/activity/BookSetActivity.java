/*
 * Shows the book packages in a pull-to-refresh list. It asks for the package data with a
 * "get_book_set_data" broadcast; its receiver for "return_book_set_data" then fills the adapter
 * from a data fragment's getBookSets and updates the footer count. bookSetType switches the
 * adapter between covers and contents: back first returns to the covers, and the value survives
 * recreation through the saved state. Items picked in the adapter come back through the listener
 * callbacks and go to startOpenBook with needOpenDetail true, so they open through the store
 * screen. The receiver lives from onCreate to onDestroy.
 */
package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter.BookSetAdapter;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.listener.OnRefreshListener;
import com.bravano.vvportal.fragment.bookshelf.BookshelfFragment;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.BookCoverHolder;

import java.util.ArrayList;

/**
 * The book packages (the channels at location 5): first their covers (bookSetType 0); a cover
 * opened shows the packages' contents (bookSetType 1), and back returns to the covers. Items picked
 * are opened by the store screen.
 */
public class BookSetActivity extends BaseActivity implements ViewerActionListener, NoteActionListener, NoteListener,
        ProgressListener, BookCoverHolder.Callback, OnRefreshListener {
    /**
     * Tag that lets a recreated activity find the data fragment again instead of adding a second
     * one.
     */
    private static final String TAG_DATA = "FRAG_BOOK_SET_DATA";

    // 0 shows the packages' covers, any other value their contents (BannerChannelAdapter reads it).
    public int bookSetType;

    /**
     * Fragment added with no container, used only for the package list its getBookSets returns to
     * the adapter and the footer.
     */
    private BookshelfFragment dataCache;
    private PullRefreshRecyclerView refreshLayout;
    private RecyclerView recyclerView;
    private BookSetAdapter adapter;
    private TextView footerView;
    /**
     * Pager page per row (row position to page index), filled by onProgressChanged; the adapter is
     * given this same array object.
     */
    private final SparseIntArray positionArray = new SparseIntArray();
    private BookSetReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_set);
        // A recreated screen goes back to the level it was showing, covers or contents.
        if (savedInstanceState != null) {
            bookSetType = savedInstanceState.getInt("bookSetType");
        }
        FragmentManager fm = getFragmentManager();
        dataCache = (BookshelfFragment) fm.findFragmentByTag(TAG_DATA);
        // Commits are asynchronous, so executePendingTransactions attaches the new fragment at
        // once, before the data request at the end of onCreate.
        if (dataCache == null) {
            dataCache = new BookshelfFragment();
            fm.beginTransaction().add(dataCache, TAG_DATA).commit();
            fm.executePendingTransactions();
        }

        ((TextView) findViewById(R.id.tv_page_title)).setText(R.string.book_set_title);
        findViewById(R.id.iv_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        footerView = (TextView) findViewById(R.id.tv_book_set_footer);
        refreshLayout = (PullRefreshRecyclerView) findViewById(R.id.prv_book_set);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) refreshLayout.getRefreshView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity serves as every listener the adapter takes, so picks, notes, progress and
        // cover opens all come back here.
        adapter = new BookSetAdapter(this, refreshLayout, false, false, false, positionArray, this, this, this, this, this);
        recyclerView.setAdapter(adapter);

        receiver = new BookSetReceiver();
        // Registered before refreshBookSet sends its request, so the reply has somewhere to
        // arrive.
        BroadcastSender.registerReceiver(receiver, new IntentFilter("return_book_set_data"));
        refreshBookSet();
    }

    // Reads the packages again from the local store.
    public void refreshBookSet() {
        Intent intent = new Intent("get_book_set_data");
        // Asks for the data from the database rather than from the network.
        intent.putExtra("bundle_key_whether_get_db_data", true);
        BroadcastSender.sendBroadcast(intent);
    }

    // The footer tells how many packages there are, or that there are none.
    public void refreshBookSetFooter() {
        ArrayList<Channel> sets = dataCache.getBookSets();
        // A null list counts as none: no sets shows book_set_none, and 3 sets picks the
        // book_set_count plural with 3.
        int count = sets == null ? 0 : sets.size();
        footerView.setText(count == 0 ? getString(R.string.book_set_none) : getResources().getQuantityString(R.plurals.book_set_count, count, count));
    }

    class BookSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ends any pull-refresh in progress. The clear-pager flag defaults to false, so the
            // pages kept in positionArray stay unless the sender asks for them to be cleared.
            refreshLayout.finishRefresh();
            adapter.setBooks(dataCache.getBookSets(), intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false));
            refreshBookSetFooter();
        }
    }

    // A cover opened: the packages' contents are shown.
    @Override
    public void onOpen() {
        bookSetType = 1;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // At the contents level, back only switches to the covers; the screen closes only from the
        // covers.
        if (bookSetType != 0) {
            bookSetType = 0;
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    // ----- OnRefreshListener -----

    @Override
    public void onPullProgress(float percent) {
    }

    @Override
    public void onPullRefresh() {
        refreshBookSet();
    }

    @Override
    public void onPullLoadMore() {
    }

    // ----- ProgressListener: a package pager's page, kept per row -----

    @Override
    public void onProgressChanged(int index, int position) {
        // For example, row 2 paged to page 4 stores put(2, 4), and a later page for the same row
        // replaces it.
        positionArray.put(position, index);
    }

    @Override
    public void onProgressFlagChanged(int storeyType, boolean isCurrent) {
    }

    // ----- ViewerActionListener: items go to the store screen -----

    @Override
    public void onAction(int resType, int volume, int time, String resPath, String resTitle, String thumbPath, int widgetType,
                         String widgetUuid, ArrayList<BookTag> bookTags, String content, String frameContentType) {
        // needOpenDetail is true here, so startOpenBook never opens the reader directly and always
        // sends the item to the store screen.
        startOpenBook(resType, volume, time, resPath, resTitle, thumbPath, widgetType, widgetUuid, true, bookTags, null, content, frameContentType);
    }

    @Override
    public void onBookSelected(BookItem book) {
        // A book opens with from 1, so the store screen's cover path is built from its download
        // state.
        startOpenBook(book.id, 1, book.downloadState, book.itemTitle, book.code, book.name, book.rank, book.tag, true, book.tags, null, book.coverUrl, "");
    }

    @Override
    public void onSeriesClicked(Channel channel, Series series, boolean isShowSub, int typeShowMore) {
        // A series opens with from 2 and download state -1, so its cover path comes from the
        // book-list image path instead.
        startOpenBook(series.id, 2, -1, series.itemTitle, series.code, series.name, series.rank, series.thumb, true, series.tags, channel, "", "");
    }

    @Override
    public void onSeriesChanged(Channel channel, Series series) {
        onSeriesClicked(channel, series, false, 0);
    }

    @Override
    public void onSeriesOpened(Channel channel, Series series, boolean isShowSub, int typeShowMore) {
        onSeriesClicked(channel, series, isShowSub, typeShowMore);
    }

    // An item free to members only, picked by a guest: the member has to sign in first.
    @Override
    public void onClose() {
        // After a successful sign-in the packages are read again, so the list reflects the
        // signed-in member.
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, false, new LoginDialogFragment.Listener() {
            @Override
            public void onLoginResult(boolean success) {
                if (success) refreshBookSet();
            }
        });
    }

    // ----- NoteActionListener, NoteListener -----

    @Override
    public boolean hasNote(BookPage bookPage) {
        // A page counts as having a note, and as allowing one, exactly when its summary is not
        // null.
        return bookPage.summary != null;
    }

    @Override
    public boolean isNoteEnabled(BookPage bookPage) {
        return bookPage.summary != null;
    }

    @Override
    public void onNoteChanged(BookPage bookPage) {
        // A page without a URL is ignored. A failure to start the viewer, such as an
        // ActivityNotFoundException when no app handles the URL, is logged instead of crashing the
        // screen.
        if (TextUtils.isEmpty(bookPage.url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bookPage.url)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // Book-set rows hold packages only, no news or category channels to open.
    @Override
    public void onChannelSelected(Channel channel) {
    }

    @Override
    public void onNoteCatalogSelected(Channel channel, Catalog catalog) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the level.
        outState.putInt("bookSetType", bookSetType);
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to pair with the registration in onCreate, so the receiver does not
        // outlive the screen.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
