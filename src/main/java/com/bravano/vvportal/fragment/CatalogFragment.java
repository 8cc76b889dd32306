/*
 * Lists the reading session's books under the book's title. The session comes from the arguments,
 * and each book picked is passed through catalogListener. That listener is read only at click
 * time, so setListeners may be called before or after the view is built. A missing session or book
 * list shows an empty list with an unset title.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.adapter.SimpleBookAdapter;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.ReadingSession;

import java.util.ArrayList;

/**
 * The reader's catalog panel: the book being read and the books that go with it in the reading
 * session; a book picked goes to the catalog listener.
 */
public class CatalogFragment extends BaseFragment {
    private CatalogListener catalogListener;
    private PlayListener playListener;
    private DownloadListener downloadListener;

    public static CatalogFragment newInstance(ReadingSession session) {
        CatalogFragment f = new CatalogFragment();
        Bundle args = new Bundle();
        args.putSerializable("session", session);
        f.setArguments(args);
        return f;
    }

    /**
     * The listeners are plain fields, not arguments, so a fragment recreated by the system has
     * none until this is called again.
     */
    public void setListeners(CatalogListener catalogListener, PlayListener playListener, DownloadListener downloadListener) {
        this.catalogListener = catalogListener;
        this.playListener = playListener;
        this.downloadListener = downloadListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        ReadingSession session = (ReadingSession) getArguments().getSerializable("session");
        TextView title = (TextView) view.findViewById(R.id.tv_catalog_title);
        ArrayList<BookItem> books = new ArrayList<>();
        if (session != null) {
            // The attached book's name is preferred; the session's own bookName is used when no
            // book object is present.
            title.setText(session.book != null ? session.book.name : session.bookName);
            // The books are copied into a fresh list, so a null session or null list leaves the
            // adapter with an empty list rather than null.
            if (session.books != null) books.addAll(session.books);
        }
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_catalog);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new SimpleBookAdapter(getActivity(), books, new CatalogListener() {
            @Override
            public void onCatalogSelected(BookItem bookItem) {
                // A pick made before any listener is set is dropped.
                if (catalogListener != null) catalogListener.onCatalogSelected(bookItem);
            }
        }));
        return view;
    }
}
