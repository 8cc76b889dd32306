/*
 * Lists every book of a channel's series and, for one series, pages more of its books in from the
 * server. onCreateView collects the books from the channel argument. If the channel type is 0 and
 * a series' id equals the channel id, it also starts paging. requestPage calls the server and
 * passes the reply to MoreDataWorker. BookReceiver hears the outcome on broadcasts named with this
 * instance's suffix. The page counter and the loading flag, which both sides share, let only one
 * request run at a time and stop paging for good after an empty page.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.adapter.BookListAdapter3;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.bookops.MoreDataWorker;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.Map;

/**
 * A channel's full list ("more"): every book of every series the channel holds, under the
 * channel's title; a book picked goes to the catalog listener. The more of a channel's series
 * (channel type 0, its id as the channel id) then lists the series' books from the server, a page
 * at a time (MoreDataWorker), the next one when the list is scrolled to its end.
 */
public class MoreBookFragment extends PageFragment {
    private CatalogListener catalogListener;
    private PlayListener playListener;
    private BookListAdapter3 adapter;
    private BookReceiver receiver;
    private Series series;
    /**
     * The class name joined to fragmentTime, so a fragmentTime of 1234 gives
     * "MoreBookFragment1234". It keeps this instance's "more_success" and "more_fail" broadcasts
     * apart from those of other instances.
     */
    private String suffix;
    // the pages shown, -1 once the server has no more
    private int page;
    /**
     * Set while a page request is out. It is cleared by any reply the receiver gets, or by a
     * network failure.
     */
    private boolean loading;

    /**
     * The values go into the arguments bundle, so they are still there when the system recreates
     * the fragment.
     */
    public static MoreBookFragment newInstance(int containerViewId, String channelTitle, int channelId, String channelCoverURL,
                                               int channelType, String time, long fragmentTime, Channel channel) {
        MoreBookFragment f = new MoreBookFragment();
        Bundle args = new Bundle();
        args.putInt("containerViewId", containerViewId);
        args.putString("channelTitle", channelTitle);
        args.putInt("channelId", channelId);
        args.putString("channelCoverURL", channelCoverURL);
        args.putInt("channelType", channelType);
        args.putString("time", time);
        args.putLong("fragmentTime", fragmentTime);
        args.putSerializable("channel", channel);
        f.setArguments(args);
        return f;
    }

    /**
     * The listeners live only in fields, not in the arguments, so a fragment recreated by the
     * system needs them set again.
     */
    public void setListeners(PlayListener playListener, CatalogListener catalogListener, QuitListener quitListener) {
        this.playListener = playListener;
        this.catalogListener = catalogListener;
        this.quitListener = quitListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_book, container, false);
        Bundle args = getArguments();
        // Comes from PageFragment: the back button quits the page, and touches are kept from
        // reaching the pages below.
        bindTitle(view, args.getString("channelTitle"));

        ArrayList<BookItem> books = new ArrayList<>();
        Channel channel = (Channel) args.getSerializable("channel");
        if (channel != null && channel.series != null) {
            for (Series series : channel.series) {
                if (series != null && series.bookList != null) {
                    books.addAll(series.bookList);
                }
                // Null series are skipped. If several series match the channel id, the last one
                // wins.
                if (series != null && series.id == args.getInt("channelId") && args.getInt("channelType") == 0) {
                    this.series = series;
                }
            }
        }
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_more_book);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The wrapper reads catalogListener at click time, so listeners set after the view is
        // built still get the picks.
        adapter = new BookListAdapter3(getActivity(), books, new CatalogListener() {
            @Override
            public void onCatalogSelected(BookItem bookItem) {
                if (catalogListener != null) catalogListener.onCatalogSelected(bookItem);
            }
        });
        list.setAdapter(adapter);
        view.findViewById(R.id.tv_more_book_empty).setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        // Paging is set up only when a matching series was found. Otherwise the list stays as the
        // channel gave it, and no receiver is registered.
        if (series != null) {
            suffix = getClass().getSimpleName() + args.getLong("fragmentTime");
            receiver = new BookReceiver();
            IntentFilter filter = new IntentFilter("more_success" + suffix);
            filter.addAction("more_fail" + suffix);
            BroadcastSender.registerReceiver(receiver, filter);
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // canScrollVertically(1) is false once the end is reached. This callback can
                    // fire many times there, and requestPage's guard turns the extra calls away.
                    if (!recyclerView.canScrollVertically(1)) requestPage();
                }
            });
            // The first page is asked for at once, without waiting for a scroll.
            requestPage();
        }
        return view;
    }

    private void requestPage() {
        // No second request while one is out, and none after an empty page has set page to -1.
        if (loading || page < 0) return;
        loading = true;
        // Asks for the page after the last one received. At page 0 this is page 1. On success,
        // loading stays set until BookReceiver hears the worker's broadcast.
        ServerApi.requestSeriesBooks(suffix, series.id, series.name, series.rank, series.code, page + 1, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                MoreDataWorker.fetchMoreData(suffix, result);
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed call sends no broadcast, so only the flag is cleared here. The next
                // scroll to the end tries the same page again.
                loading = false;
            }
        });
    }

    class BookReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared for success and failure alike. A failure carries no books and returns below
            // without moving the page count.
            loading = false;
            ArrayList<BookItem> books = (ArrayList<BookItem>) intent.getSerializableExtra("key_worker_data");
            // getView is null once the view is destroyed, so a late reply is dropped.
            if (books == null || getView() == null) return;
            // The first page takes the place of the books the channel held.
            if (++page == 1) {
                adapter.setBooks(books);
            } else {
                adapter.addBooks(books);
            }
            // An empty page, say the third, sets page to -1, so requestPage makes no more calls.
            if (books.isEmpty()) page = -1;
            getView().findViewById(R.id.tv_more_book_empty).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // receiver is only registered when a series was found.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
