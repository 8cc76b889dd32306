/*
 * A channel row that embeds a vertical RecyclerView of BookPage items taken from the channel's
 * first series, capped by the channel weight. The nested list, its adapter and the More listener
 * are created once in the constructor. bindData builds the item list, which also sets hasMore,
 * then passes the items to the adapter and updates the margin and the title bar. A More tap
 * forwards the last bound channel to the listener.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.list.ListItemAnimator;
import com.bravano.vvportal.adapter.BannerNewsAdapter;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;

import java.util.ArrayList;

public class NewsListViewHolder extends RecyclerView.ViewHolder implements ChannelTitleBar.MoreClickListener {
    private ChannelTitleBar titleBar;
    private RecyclerView recycler;

    private final LayoutDimens config;
    private final NoteActionListener listener;
    private final View itemView;

    private BannerNewsAdapter adapter;
    private Channel section;

    /**
     * Written only inside buildItems when the first series has units; otherwise it keeps its
     * previous value, which starts as false.
     */
    private boolean hasMore;

    public NewsListViewHolder(View itemView, LayoutDimens config, NoteActionListener listener) {
        super(itemView);
        this.itemView = itemView;
        this.config = config;
        this.listener = listener;

        bindViews(itemView);
        setupList();
    }

    // Takes at most channelWeight units of the first series; the flag is set when every unit fits.
    private ArrayList<BookPage> buildItems(Channel section) {
        ArrayList<BookPage> list = new ArrayList<>();
        if (!section.series.isEmpty()) {
            Series item = section.series.get(0);
            if (item.seriesUnits != null && !item.seriesUnits.isEmpty()) {
                int count = item.seriesUnits.size();
                // Example: weight 3 with 5 units adds the first 3 and sets hasMore false; weight 5
                // with 5 units adds all of them and sets it true.
                if (section.weight < count) {
                    for (int i = 0; i < section.weight; i++) {
                        list.add(item.seriesUnits.get(i));
                    }
                    hasMore = false;
                } else {
                    list.addAll(item.seriesUnits);
                    hasMore = true;
                }
            }
        }
        return list;
    }

    private void bindViews(View base) {
        titleBar = (ChannelTitleBar) base.findViewById(R.id.ctb_banner_news);
        recycler = (RecyclerView) base.findViewById(R.id.rv_news);
    }

    private void setupList() {
        titleBar.setChannelTitleMoreClickListener(this);
        // The adapter and the layout manager are built with the application instance as their
        // context.
        adapter = new BannerNewsAdapter(VVPApplication.instance, config, listener);

        RecyclerView.ItemAnimator animator = new ListItemAnimator();
        recycler.setItemAnimator(animator);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(VVPApplication.instance);
        recycler.setLayoutManager(layoutManager);

        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);
        // Keeps the nested list from taking focus.
        recycler.setFocusable(false);
    }

    public void bindData(int position, Channel section) {
        this.section = section;
        // buildItems runs before setTitleBar because it sets the hasMore flag that call reads.
        ArrayList<BookPage> list = buildItems(section);
        adapter.setSection(section, list);

        BookViewUtils.setTopMargin(itemView, section);
        BookViewUtils.setTitleBar(section.items,
                section.thumb, section.dateOpen, titleBar, !hasMore);
    }

    @Override
    public void onMoreClick() {
        // Throttled taps are ignored.
        if (DisplayUtil.isActionThrottled()) return;

        // section is the channel from the latest bindData; it is null before the first bind.
        listener.onChannelSelected(section);
    }
}
