/*
 * A search page with a keyword box and a result list. A search, from the button or the keyboard,
 * trims the keyword. It then saves the keyword as a recent search on a background thread and sends
 * it to the server. SearchResultBroadcaster turns the server's answer into a broadcast named with
 * the fragmentTag suffix. SearchReceiver fills the list from that broadcast, or shows recent
 * searches while the list is still empty. A keyword passed in at creation is searched at once;
 * otherwise the recent searches are asked for.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.adapter.SimpleBookAdapter;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.bookops.SearchResultBroadcaster;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.Map;

/**
 * Search page: the keyword is sent to the server (within the company searchType names), the books
 * found are listed, and the keyword is kept among the recent searches, which are shown until a
 * search is made. A book picked goes to the catalog listener.
 */
public class SearchFragment extends PageFragment {
    private CatalogListener catalogListener;
    private EditText input;
    private TextView stateView;
    private SimpleBookAdapter adapter;
    private SearchReceiver receiver;
    /**
     * The fragmentTag. It is added to the success and fail actions, so each page hears only its
     * own results.
     */
    private String suffix;

    // tag is the keyword to search at once (null for none).
    public static SearchFragment newInstance(String tag, long time, String fragmentTag, int searchType) {
        SearchFragment f = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putLong("time", time);
        args.putString("fragmentTag", fragmentTag);
        args.putInt("searchType", searchType);
        f.setArguments(args);
        return f;
    }

    public void setCatalogListener(CatalogListener catalogListener) {
        this.catalogListener = catalogListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        bindTitle(view, getString(R.string.search_title));
        // The receiver and the search callbacks below both use the suffix, so it is set first.
        suffix = getArguments().getString("fragmentTag");
        input = (EditText) view.findViewById(R.id.et_search);
        stateView = (TextView) view.findViewById(R.id.tv_search_state);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_search);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SimpleBookAdapter(getActivity(), new ArrayList<BookItem>(), new CatalogListener() {
            @Override
            public void onCatalogSelected(BookItem bookItem) {
                if (catalogListener != null) catalogListener.onCatalogSelected(bookItem);
            }
        });
        list.setAdapter(adapter);

        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString());
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(input.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Registered before any search or record request goes out, so the replies are not missed.
        receiver = new SearchReceiver();
        IntentFilter filter = new IntentFilter("search_search_success" + suffix);
        filter.addAction("search_search_fail" + suffix);
        filter.addAction("search_return_record");
        BroadcastSender.registerReceiver(receiver, filter);

        String keyword = getArguments().getString("tag");
        // Only the first creation runs the passed keyword. A view rebuilt from saved state, or one
        // opened with no keyword, asks for recent searches instead.
        if (savedInstanceState == null && !TextUtils.isEmpty(keyword)) {
            input.setText(keyword);
            search(keyword);
        } else {
            BroadcastSender.sendBroadcast(new Intent("search_get_record"));
        }
        return view;
    }

    private void search(final String keyword) {
        // A keyword of only spaces is ignored. Otherwise the trimmed form is saved and sent, so "
        // cat " becomes "cat".
        if (TextUtils.isEmpty(keyword.trim())) return;
        if (!ServerApi.isNetworkConnected()) {
            // When offline, nothing is saved and no request is made.
            stateView.setText(R.string.network_error);
            return;
        }
        stateView.setText(R.string.search_running);
        // The database write runs off the main thread, and the connection is closed in finally. A
        // failed save is only logged, and the search still goes out.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                try {
                    LocalDataRepository.getInstance().saveSearchRecord(db, keyword.trim());
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
        ServerApi.search(suffix, keyword.trim(), getArguments().getInt("searchType"), new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                // The answer goes through SearchResultBroadcaster and comes back to SearchReceiver
                // as a broadcast, not straight to the list.
                SearchResultBroadcaster.runSearch(1, result, suffix);
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed call sends this page's fail broadcast, and the receiver shows the
                // failure text.
                BroadcastSender.sendBroadcast(new Intent("search_search_fail" + suffix));
            }
        });
    }

    class SearchReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The record action carries no suffix, so record replies reach every open search page.
            if (action.equals("search_return_record")) {
                // Recent searches, shown while no search has been made.
                ArrayList<String> records = (ArrayList<String>) intent.getSerializableExtra("key_data_frag_data");
                // Shown only while the list is empty. Records "a" and "b" appear joined as "a, b".
                if (adapter.getItemCount() == 0 && records != null && !records.isEmpty()) {
                    stateView.setText(getString(R.string.search_recent, TextUtils.join(", ", records)));
                }
            } else if (action.equals("search_search_success" + suffix)) {
                ArrayList<BookItem> books = (ArrayList<BookItem>) intent.getSerializableExtra("key_worker_data");
                adapter.setBooks(books);
                // The state line is cleared when books are found, and shows the no-result text for
                // a null or empty list.
                stateView.setText(books == null || books.isEmpty() ? getString(R.string.search_none) : "");
            } else {
                stateView.setText(R.string.search_failed);
            }
        }
    }

    @Override
    public void onDestroyView() {
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
