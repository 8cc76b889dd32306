/*
 * Shows one page of a series' books in a grid of three cells per row. The book list travels in the
 * fragment arguments and is read back when the view is built. BookListAdapter2 draws each cell and
 * runs its shelf actions through the activity the fragment is attached to. Removing a single book
 * is switched off on these pages.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.adapter.BookListAdapter2;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;

import java.util.ArrayList;

/**
 * One page (up to six books) of a series opened on the shelf, as shelf cells: a book is read,
 * bought, downloaded or paused from its cell.
 */
public class BookPageFragment extends BaseFragment {
    private static final int COLUMNS = 3;

    /**
     * The list and position go into the arguments Bundle, so they come back with the fragment when
     * the system recreates it.
     */
    public static BookPageFragment newInstance(ArrayList<BookItem> books, int position) {
        BookPageFragment f = new BookPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("books", books);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_page, container, false);
        ArrayList<BookItem> books = (ArrayList<BookItem>) getArguments().getSerializable("books");
        RecyclerView grid = (RecyclerView) view.findViewById(R.id.rv_book_page);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
        ShelfActions actions = new ShelfActions() {
            @Override
            protected Activity getHost() {
                // Asked on each action rather than captured once, so actions use the activity the
                // fragment is attached to at that moment.
                return getActivity();
            }

            // A book of a series can't leave the shelf on its own.
            @Override
            public void onDelete(View v, int index, Progress progress) {
            }
        };
        // A missing list gives an empty grid instead of a null list in the adapter. The Handler is
        // bound to the main looper, so whatever the adapter posts runs on the UI thread.
        grid.setAdapter(new BookListAdapter2(getActivity(), new Handler(Looper.getMainLooper()),
                books == null ? new ArrayList<BookItem>() : books, actions));
        return view;
    }
}
