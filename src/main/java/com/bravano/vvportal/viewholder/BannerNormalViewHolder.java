/*
 * A RecyclerView row that pages either a channel's series or its catalogs through a
 * NormalBannerPagerAdapter, with a title bar, circle indicator and bottom strip. The compact and
 * useAltSize flags are fixed at construction. They pick the per-column width and one of two
 * dimension sets, which are written into the layout params once. bindData passes the channel and
 * total width to the adapter, restores the given page, and refreshes the title, indicator and top
 * margin. Page selections go to the ProgressListener together with the row position.
 */
package com.bravano.vvportal.viewholder;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.adapter2.NormalBannerPagerAdapter;
import com.bravano.vvportal.startup.BookViewUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BannerNormalViewHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {
    private ChannelTitleBar titleBar;
    private CirclePageIndicator indicator;
    private ViewPager pager;
    private View bottomView;
    private NormalBannerPagerAdapter adapter;

    private final Context context;
    private final ProgressListener pageListener;
    private final ViewerActionListener clickListener;
    private final NoteListener eventListener;
    private final DownloadListener dataListener;
    private final View itemView;
    private final boolean compact;
    /**
     * Holds the useAltSize argument; when true, bindData pages section.catalogs instead of
     * section.series and the small dimension set applies.
     */
    private final boolean useAltList;

    private final LayoutDimens config;

    private int position;
    /**
     * Width of one column; bindData multiplies it by the channel weight.
     */
    private final int itemWidth;
    private int itemHeight;
    private int topMargin;
    private int rightMargin;
    private int padding;
    private int pageType;

    public BannerNormalViewHolder(View itemView, Context context, LayoutDimens config,
                                  ProgressListener pageListener, ViewerActionListener clickListener,
                                  NoteListener eventListener, DownloadListener dataListener, boolean compact, boolean useAltSize, int pageType) {
        super(itemView);
        this.pageType = pageType;
        this.context = context;
        this.pageListener = pageListener;
        this.clickListener = clickListener;
        this.eventListener = eventListener;
        this.dataListener = dataListener;
        this.itemView = itemView;
        this.compact = compact;
        this.useAltList = useAltSize;
        this.config = config;

        // useAltSize always takes smallSpanCount; otherwise compact selects normalSpanCount and
        // non-compact selects smallSpanCount.
        if (useAltSize) {
            this.itemWidth = config.smallSpanCount;
        } else {
            this.itemWidth = compact ? config.normalSpanCount : config.smallSpanCount;
        }

        // The order matters: the flags are assigned before applyDimensions reads them, and
        // applyDimensions fills itemHeight, topMargin, rightMargin and padding before setupViews
        // uses them.
        applyDimensions(config);
        bindViews(itemView);
        setupViews();
    }

    private void bindViews(View base) {
        titleBar = (ChannelTitleBar) base.findViewById(R.id.ctb_banner_normal_small);
        indicator = (CirclePageIndicator) base.findViewById(R.id.indicator_banner_normal_small);
        pager = (ViewPager) base.findViewById(R.id.vp_banner_normal_small);
        bottomView = base.findViewById(R.id.channel_bot_normal_small);
    }

    private void applyDimensions(LayoutDimens config) {
        // && binds tighter than ||, so the large set applies when compact is true without the
        // alternate list, or on any pad whatever the flags; e.g. useAltSize on a phone gives
        // channelBottomSizeSmall.
        if (!useAltList && compact || DisplayUtil.isPad()) {
            itemHeight = config.channelBottomSize;
            topMargin = config.indicatorMarginTop;
            padding = config.contentMarginH;
        } else {
            itemHeight = config.channelBottomSizeSmall;
            topMargin = config.indicatorSmallMarginTop;
            padding = config.smallBannerPadding;
        }

        // The right margin depends only on the flags, not on DisplayUtil.isPad().
        if (useAltList || !compact) {
            rightMargin = config.smallDividerReverse;
        } else {
            rightMargin = config.normalDividerReverse;
        }
    }

    private void setupViews() {
        adapter = new NormalBannerPagerAdapter(context, itemWidth, clickListener, eventListener,
                dataListener, compact, useAltList, itemHeight, config, pageType);

        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        pager.addOnPageChangeListener(this);

        // The bottom strip takes the same height the adapter gets for its items.
        ViewGroup.LayoutParams params = bottomView.getLayoutParams();
        params.height = itemHeight;

        RelativeLayout.LayoutParams paramsL = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        paramsL.setMargins(0, topMargin, 0, 0);

        RelativeLayout.LayoutParams paramsPager = (RelativeLayout.LayoutParams) pager.getLayoutParams();
        // Only the right margin changes; the pager's other margins keep their layout values.
        paramsPager.setMargins(paramsPager.leftMargin, paramsPager.topMargin, rightMargin, paramsPager.bottomMargin);

        // Horizontal padding is applied to both sides; top and bottom padding are zeroed.
        pager.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onPageSelected(int position) {
        // The parameter shadows the field: position is the page, and this.position is the row from
        // the latest bindData.
        pageListener.onProgressChanged(position, this.position);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void bindData(int position, Channel section, int current) {
        this.position = position;

        int columns = section.weight;
        // Total width is itemWidth times weight, e.g. itemWidth 3 and weight 2 give 6.
        int width = itemWidth * columns;

        // Whichever list is chosen, an empty list skips every update, so a recycled holder keeps
        // showing the previous channel.
        if (useAltList) {
            if (!section.catalogs.isEmpty()) {
                adapter.setSection(section, width);
                pager.setCurrentItem(current);

                ArrayList items = section.catalogs;

                BookViewUtils.setTitleBar(section.items,
                        section.thumb, section.dateOpen, titleBar, false);
                // The indicator's visibility is decided from the same list that was paged and from
                // the total width.
                BookViewUtils.showIfListLarger(items, indicator, width, true);
                BookViewUtils.setTopMargin(itemView, section);
            }
        } else {
            if (!section.series.isEmpty()) {
                adapter.setSection(section, width);
                pager.setCurrentItem(current);

                ArrayList items = section.series;

                BookViewUtils.setTitleBar(section.items,
                        section.thumb, section.dateOpen, titleBar, false);
                BookViewUtils.showIfListLarger(items, indicator, width, true);
                BookViewUtils.setTopMargin(itemView, section);
            }
        }
    }
}
