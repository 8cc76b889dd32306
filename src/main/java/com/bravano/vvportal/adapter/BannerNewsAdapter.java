/*
 * Shows a vertical list of news pages under one channel's lead series. setSection loads the
 * channel, takes its first series as the shared banner and copies the pages into the adapter's own
 * list. Each bound row gets its page plus the shared channel and banner, and every row uses the
 * same holder type and layout.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewholder.NewsItemViewHolder;

import java.util.ArrayList;

public class BannerNewsAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private ArrayList<BookPage> items;
    private final LayoutDimens listener;
    private final NoteActionListener callback;
    /**
     * Taken from the channel's first series on each accepted setSection call; null until then.
     */
    private Series banner;
    private Channel section;

    public BannerNewsAdapter(Context context, LayoutDimens listener, NoteActionListener callback) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.callback = callback;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NewsItemViewHolder) holder, position);
    }

    public void setSection(final Channel section, final ArrayList<BookPage> list) {
        // Returns early without touching the current rows, so a null channel, a channel with no
        // series or a null list leaves the old content shown.
        if (section == null || section.series.isEmpty() || list == null)
            return;

        this.section = section;
        this.banner = section.series.get(0);
        // Pages are copied into the adapter's own list, so later changes to the caller's list do
        // not show until setSection runs again.
        this.items.clear();
        if (!list.isEmpty()) {
            this.items.addAll(list);
        }

        notifyDataSetChanged();
    }

    public void bindItem(NewsItemViewHolder holder, int i) {
        BookPage page = items.get(i);
        // Flags the final row; with 5 pages only position 4 gets true.
        boolean lastOne = i == items.size() - 1;

        holder.bindData(i, section, banner, page, lastOne);
    }

    public NewsItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_banner_news_item, parent, false);
        return new NewsItemViewHolder(view, listener, callback);
    }
}
