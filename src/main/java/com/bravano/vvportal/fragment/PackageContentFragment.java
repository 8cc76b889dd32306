/*
 * Lists the books of one page of a package, taken from its arguments, and sends a book the user
 * picks to the listener set with setListener.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.adapter.SimpleBookAdapter;
import com.bravano.vvportal.model.BookItem;

import java.util.ArrayList;

/**
 * One page of a book package's contents: its books listed; a book picked goes to the listener.
 */
public class PackageContentFragment extends BaseFragment {
    /**
     * Held only in a field, not in the arguments, so it must be set again on a fragment the system
     * recreates.
     */
    private CatalogListener listener;

    public static PackageContentFragment newInstance(ArrayList<BookItem> books) {
        PackageContentFragment f = new PackageContentFragment();
        Bundle args = new Bundle();
        // The list goes in as a Serializable, so the books survive the fragment being recreated.
        args.putSerializable("books", books);
        f.setArguments(args);
        return f;
    }

    public void setListener(CatalogListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_package_content_page, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_package_content);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The wrapper checks listener at click time, so a listener set after the view is built
        // still gets the pick, and picks with no listener are dropped.
        list.setAdapter(new SimpleBookAdapter(getActivity(), (ArrayList<BookItem>) getArguments().getSerializable("books"),
                new CatalogListener() {
                    @Override
                    public void onCatalogSelected(BookItem bookItem) {
                        if (listener != null) listener.onCatalogSelected(bookItem);
                    }
                }));
        return view;
    }
}
