/*
 * Lists books in one of three layouts chosen once from the constructor flags. The constructor
 * fixes layout, title, column and selection options, and onCreateViewHolder inflates the matching
 * layout and passes those options to each holder. onBindViewHolder gives each row its book, the
 * current selection flag and the channel, and every row uses the same holder type.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.viewholder.BookItemHolder2;

import java.util.ArrayList;

public class BookListAdapter extends RecyclerView.Adapter {

    private final LayoutDimens itemListener;
    private final LayoutInflater inflater;
    private final boolean bigSmall;
    private final boolean bigImage;
    private final ViewerActionListener scrollListener;
    private final Channel section;
    private ArrayList<BookItem> books;
    /**
     * Public and read at each bind, so a change shows only on rows that are rebound afterwards.
     */
    public Boolean selected;
    private boolean showTitle;
    private Activity activity;
    private int columnCount;
    private boolean selectable;

    /**
     * selectable is unboxed into a primitive here, so it must not be null.
     */
    public BookListAdapter(Activity activity, ArrayList<BookItem> o, boolean bigSmall, boolean bigImage, Boolean selectable, boolean showTitle,
                           int columnCount, Boolean selected, LayoutDimens listener, ViewerActionListener callback, Channel section) {

        this.columnCount = columnCount;
        this.activity = activity;
        this.selectable = selectable;
        this.bigSmall = bigSmall;
        this.itemListener = listener;
        this.bigImage = bigImage;
        this.showTitle = showTitle;
        this.scrollListener = callback;

        inflater = LayoutInflater.from(activity);
        this.section = section;

        if (o == null) {
            this.books = new ArrayList<>();
        } else {
            // The caller's list is kept, not copied; its changes show after the next notify call.
            this.books = o;
        }

        this.selected = selected;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookItemHolder2) holder, position);
    }

    public void bindItem(BookItemHolder2 holder, int i) {
        holder.bindData(i, books.get(i), selected, section);
    }

    public BookItemHolder2 createItemHolder(ViewGroup parent, int viewType) {
        View view;
        // bigSmall wins over bigImage when both are true; with both false the small-image layout
        // is used.
        if (bigSmall) {
            view = inflater.inflate(R.layout.item_big_small_list, parent, false);
        } else if (bigImage) {
            view = inflater.inflate(R.layout.item_big_img, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_small_img, parent, false);
        }

        // The holder receives the number of books at the time it is created, not at bind time.
        BookItemHolder2 holder = new BookItemHolder2(view, activity, bigImage, bigSmall, this.showTitle,
                selectable, columnCount, itemListener, scrollListener, books.size());

        return holder;
    }
}
