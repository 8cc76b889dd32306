/*
 * Shows one series in two passes. onCreateView registers SeriesReceiver and broadcasts a request
 * for the stored copy to the data broker. It then starts a server request whose reply is handed to
 * DataWorker.querySeriesAsync; that path comes back as pay_frag_get_series_success. The receiver
 * keeps only answers for the seriesId argument and uses the fetched flag so that a shown server
 * copy is never replaced by a later local one. The receiver lives from onCreateView to
 * onDestroyView, so answers arriving while the view is gone are dropped.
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
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.adapter.SimpleBookAdapter;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.model.SeriesBinding;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.Map;

/**
 * A series' detail page: its cover, name and description and the list of its books, read from the
 * local store through the data broker ("bs_series_get_data"), then the server's detail of it
 * (72905), saved and shown as a book's detail is; a book picked goes to the catalog listener.
 */
public class SeriesDetailFragment extends PageFragment {
    private CatalogListener catalogListener;
    private PlayListener playListener;
    private SimpleBookAdapter adapter;
    private TextView descView;
    private NetworkImageView coverView;
    private SeriesReceiver receiver;
    /**
     * Set to true once a server answer has been shown, and never reset on this instance, so a
     * rebuilt view of the same fragment still ignores local answers.
     */
    private boolean fetched;

    /**
     * seriesId is used both to request the series and to filter the answers, so it must equal the
     * id field of the Series that comes back, or nothing is shown.
     */
    public static SeriesDetailFragment newInstance(int seriesId, String seriesName, int containerViewId, String seriesCoverURL, String tag, long time) {
        SeriesDetailFragment f = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("seriesId", seriesId);
        args.putString("seriesName", seriesName);
        args.putInt("containerViewId", containerViewId);
        args.putString("seriesCoverURL", seriesCoverURL);
        args.putString("tag", tag);
        args.putLong("time", time);
        f.setArguments(args);
        return f;
    }

    /**
     * quitListener is the PageFragment field, assigned here together with this page's own
     * listeners.
     */
    public void setListeners(CatalogListener catalogListener, PlayListener playListener, QuitListener quitListener) {
        this.catalogListener = catalogListener;
        this.playListener = playListener;
        this.quitListener = quitListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_detail, container, false);
        Bundle args = getArguments();
        bindTitle(view, args.getString("seriesName"));
        descView = (TextView) view.findViewById(R.id.tv_series_detail_desc);
        coverView = (NetworkImageView) view.findViewById(R.id.iv_series_detail_cover);
        // The cover comes only from the URL given at creation; later answers change the
        // description and the book list but never the cover.
        ImageUtils.setupNetworkImage(coverView, args.getString("seriesCoverURL"), -1);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_series_detail);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty and is filled by the receiver. The wrapper reads
        // catalogListener at click time, so a listener set after the view exists is still used,
        // and a null one drops the click.
        adapter = new SimpleBookAdapter(getActivity(), new ArrayList<BookItem>(), new CatalogListener() {
            @Override
            public void onCatalogSelected(BookItem bookItem) {
                if (catalogListener != null) catalogListener.onCatalogSelected(bookItem);
            }
        });
        list.setAdapter(adapter);

        // The receiver is registered before either request goes out, so an answer that arrives
        // quickly is not missed.
        receiver = new SeriesReceiver();
        IntentFilter filter = new IntentFilter("bs_series_return_data");
        filter.addAction("pay_frag_get_series_success");
        BroadcastSender.registerReceiver(receiver, filter);
        Intent request = new Intent("bs_series_get_data");
        request.putExtra("key_bookshelf_series_id", args.getInt("seriesId"));
        request.putExtra("key_bookshelf_pay_status", true);
        BroadcastSender.sendBroadcast(request);
        // The local and server requests run side by side. Whichever answers first is shown, and
        // the server copy takes over whenever it arrives.
        fetchSeries(args.getInt("seriesId"));
        return view;
    }

    private void fetchSeries(int seriesId) {
        final AppInfo user = VVPApplication.instance.user;
        // With no signed-in member, no server request is made and the page shows only the local
        // copy.
        if (user == null) return;
        // onFailure is empty, so after a failed request the page keeps whatever the local answer
        // showed.
        DataWorker.requestAsync(false, seriesId, null, user.companyId, user.companyIdentifier, null, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                DataWorker.querySeriesAsync(result, user.id, true);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    class SeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two actions carry the series differently. The server path wraps it in a
            // SeriesBinding under key_worker_data; the local path sends the Series itself under
            // key_data_frag_data.
            boolean remote = "pay_frag_get_series_success".equals(intent.getAction());
            Series series = remote ? ((SeriesBinding) intent.getSerializableExtra("key_worker_data")).series
                    : (Series) intent.getSerializableExtra("key_data_frag_data");
            // The broker answers every series page; only this page's series is taken, and the
            // local copy not once the server's is shown.
            if (series == null || series.id != getArguments().getInt("seriesId") || fetched && !remote) return;
            // A local answer leaves the flag false and a server answer sets it true. For example,
            // the sequence local, server, local shows the first two answers and skips the third.
            fetched |= remote;
            descView.setText(series.seriesName);
            adapter.setBooks(series.bookList);
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver writes to descView and adapter, which belong to this view, so it is removed
        // together with the view.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
