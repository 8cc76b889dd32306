/*
 * Shows a series detail screen as one RecyclerView list: a header row bound to the whole
 * SeriesBinding at position 0, followed by one book row per entry in the series' bookList. Book
 * rows are offset by one, so row n shows bookList entry n - 1.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.adapter.base.SizedBookAdapter;
import com.bravano.vvportal.model.SeriesBinding;
import com.bravano.vvportal.viewholder.BookItemHolder;
import com.bravano.vvportal.viewholder.SeriesDetailHolder;

public class SeriesDetailAdapter extends SizedBookAdapter {
    private final LayoutInflater inflater;
    private final CatalogListener listener;
    private SeriesDetailHolder.SeriesDetailListener headerListener;
    private SeriesBinding series;

    public SeriesDetailAdapter(Context context, SeriesBinding series, CatalogListener listener,
                         SeriesDetailHolder.SeriesDetailListener headerListener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.headerListener = headerListener;
        this.series = series;
    }

    @Override
    public int getItemCount() {
        int size;
        if (series == null) {
            size = 0;
        } else {
            // Header row followed by the books
            size = series.series.bookList.size();
            // With 3 books the count is 4; with no books it is 1, just the header.
            size = size == 0 ? 1 : size + 1;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is always the header type, and every other row is a book.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            View rootView = inflater.inflate(R.layout.holder_series_detail_header, parent, false);
            holder = new SeriesDetailHolder(rootView);
            ((SeriesDetailHolder) holder).setListener(headerListener);
        } else {
            View rootView = inflater.inflate(R.layout.holder_more_book, parent, false);
            holder = new BookItemHolder(rootView, coverWidth, coverHeight);
            ((BookItemHolder) holder).setListener(listener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book rows read bookList at position - 1 to skip the header, while the holder still
        // receives the row position; for example, row 2 shows the book at index 1.
        if (holder instanceof SeriesDetailHolder) {
            ((SeriesDetailHolder) holder).bind(series);
        } else if (holder instanceof BookItemHolder) {
            ((BookItemHolder) holder).bind(position, series.series.bookList.get(position - 1));
        }
    }

    public void setSeries(SeriesBinding series) {
        // A null series is ignored, so once set, the series cannot be cleared through this method.
        if (series == null) return;

        this.series = series;
        notifyDataSetChanged();
    }
}
