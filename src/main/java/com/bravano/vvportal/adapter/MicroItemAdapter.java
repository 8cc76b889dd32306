/*
 * Shows a grid of series as small items, each with a title matched by position from a parallel
 * list. The constructor stores the two lists, and onCreateViewHolder builds holders with the
 * action callback and column count. bindItem pairs each series with its title and the layout
 * listener.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewholder.MicroItemViewHolder;

import java.util.ArrayList;

public class MicroItemAdapter extends RecyclerView.Adapter {
    private Channel section;
    private final LayoutInflater inflater;
    private ArrayList<Series> books;
    private ArrayList<String> titles;

    private final ViewerActionListener callback;
    /**
     * Given to each holder at creation; set from the constructor's w.
     */
    private int columnCount;
    private final LayoutDimens listener;

    public MicroItemAdapter(Context context, Channel section, ArrayList<Series> o, ArrayList<String> t, ViewerActionListener callback, LayoutDimens listener, int w) {
        this.columnCount = w;
        this.listener = listener;
        this.section = section;
        inflater = LayoutInflater.from(context);
        this.callback = callback;

        // When o is null both lists start empty and t is ignored; when o is given, t must not be
        // null since bindItem calls titles.size().
        if (o != null) {
            this.books = o;
            this.titles = t;
        } else {
            this.books = new ArrayList<>();
            this.titles = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes from books alone; titles does not limit it.
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MicroItemViewHolder) holder, position);
    }

    /**
     * The bound check covers books; a book past the end of titles gets an empty title.
     */
    public void bindItem(MicroItemViewHolder holder, int i) {
        if (i < books.size()) {
            Series series = books.get(i);
            // For example 4 series with 3 titles: position 3 binds with an empty title.
            String title = i < titles.size() ? titles.get(i) : "";
            holder.bindData(i, section, series, title, listener);
        }
    }

    public MicroItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_micro_item, parent, false);
        return new MicroItemViewHolder(view, callback, columnCount);
    }
}
