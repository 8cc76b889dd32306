/*
 * Renders one channel row as a title bar over a horizontally scrolling list of banners taken from
 * the channel's first series. The constructor binds views and builds the adapter once, and bind
 * swaps in data for each channel the holder is recycled onto. bind stores the channel, its first
 * series and its thumb field, which onMoreClick later reads to send that series to the
 * DownloadListener.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.list.ListItemAnimator;
import com.bravano.vvportal.list.ListItemDecoration;
import com.bravano.vvportal.adapter.BannerSliderAdapter;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;

public class BannerSliderHolder extends RecyclerView.ViewHolder implements ChannelTitleBar.MoreClickListener{
    private final View itemView;
    private BannerSliderAdapter adapter;
    private RecyclerView recyclerView;
    private ChannelTitleBar titleBar;
    /**
     * First series of the last bound channel that had any series; null until then.
     */
    private Series banner;
    private LayoutDimens config;
    private DownloadListener downloadListener;
    private Channel channel;
    private String channelName;

    public BannerSliderHolder(View v, LayoutDimens config, BookmarkListener current, DownloadListener listener) {
        super(v);
        this.itemView = v;
        this.downloadListener = listener;
        this.config = config;
        bindViews(v);
        setupBanner(current);
    }

    private void bindViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_banner_slider);
        titleBar = (ChannelTitleBar) v.findViewById(R.id.ctb_banner_slider);
    }

    private void setupBanner(BookmarkListener l) {
        titleBar.setChannelTitleMoreClickListener(this);

        // Declares that adapter changes never resize the RecyclerView itself, so it can skip
        // asking its parent for a new layout.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(VVPApplication.instance);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BannerSliderAdapter(VVPApplication.instance, config);
        adapter.setListener(l);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ListItemDecoration(VVPApplication.instance, LinearLayoutManager.HORIZONTAL, R.dimen.banner_slider_item_divider, 0));
    }

    public void bind(Channel c) {
        this.channel = c;
        // With no series, banner, channelName and the adapter's list keep whatever the previous
        // bind set.
        if (c.series.size() != 0) {
            banner = c.series.get(0);
            channelName = c.thumb;
            // A type-fourteen series shows an empty slider; any other series supplies its book
            // list as the banners.
            if (AppStateChecks.isTypeFourteen(banner.seriesType))
                adapter.clearBanners();
            else
                adapter.setBanners(banner.bookList);
        }
        BookViewUtils.setTitleBar(c.items, c.thumb, c.dateOpen, titleBar, true);
        BookViewUtils.setTopMargin(itemView, c);
    }

    @Override
    public void onMoreClick() {
        // Ignores the click when nothing is bound, when clicks are throttled, or for a
        // type-fourteen series, matching the empty slider set in bind.
        if (banner == null || DisplayUtil.isClickThrottled() || AppStateChecks.isTypeFourteen(banner.seriesType)) return;
        downloadListener.onDownload(banner.id, banner.name, banner.rank, banner.code, 0, channelName, channel);
    }
}
