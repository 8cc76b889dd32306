/*
 * Shows a channel as a paged banner in a RecyclerView row, made of a BigBannerViewPager fed by a
 * BigBannerAdapter, a BigBannerIndicator, a bottom divider and a ChannelTitleBar. The constructor
 * finds the views and builds the adapter once. Each bind call then loads the channel into that
 * adapter, picks the start page, sizes the pager for the row and arranges the indicator, divider
 * and title bar. Page changes reach the ProgressListener through an inner listener that reads the
 * row position stored by the latest bind, and auto-scroll and refresh calls go straight to the
 * pager and adapter.
 */
package com.bravano.vvportal.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.animation.PageTurnInterpolator;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerAdapter;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerIndicator;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerPageChangeListener;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPager;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.startup.BookViewUtils;

public class BigBannerHolder extends RecyclerView.ViewHolder {

    private final View itemView;
    private final LayoutDimens config;
    private final Context context;
    private final ProgressListener listener;
    private final ViewerActionListener dataListener;

    /**
     * When true the pager height comes from the left-inset dimensions, and when false from the
     * right-inset ones; the flag is also passed to the adapter.
     */
    private final boolean singleLayout;

    private BigBannerViewPager bannerPager;
    private BigBannerAdapter adapter;
    private BigBannerIndicator bannerIndicator;
    private View bottomDivider;
    private ChannelTitleBar titleBar;

    /**
     * Row index from the latest bind; the page listener sends it with every page change, so a
     * recycled holder reports the row it now shows.
     */
    private int currentPosition;
    private int mode;

    public BigBannerHolder(View itemView,
                           Context context,
                           LayoutDimens config,
                           ProgressListener listener,
                           ViewerActionListener dataListener,
                           boolean singleLayout, int mode) {
        super(itemView);

        this.mode = mode;
        this.itemView = itemView;
        this.config = config;
        this.context = context;
        this.listener = listener;
        this.dataListener = dataListener;
        this.singleLayout = singleLayout;

        // bindViews must run first because setupBanner uses the pager and indicator it assigns.
        bindViews(itemView);
        setupBanner();
    }

    public void stopAutoScroll() {
        bannerPager.stopAutoScroll();
    }

    public void startAutoScroll() {
        bannerPager.startAutoScroll();
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void bind(int position, Channel channel, int sid) {
        currentPosition = position;

        boolean showTitleBar = BookViewUtils.setTitleBar(
                channel.items,
                channel.thumb,
                channel.dateOpen,
                titleBar,
                false
        );

        // Data goes in before setCurrentItem so the requested page exists in the adapter.
        adapter.setData(channel, channel.series, channel.type2, channel.channelIdentifier);

        // Both 0 and 999 fall back to the adapter's startPosition, and this possibly replaced sid
        // is also what updateLayoutForPosition marks on the indicator.
        if (sid == 0 || sid == 999) {
            sid = adapter.startPosition;
        }
        bannerPager.setCurrentItem(sid);
        bannerIndicator.refresh();

        applyBannerSizing(position);
        updateLayoutForPosition(position, showTitleBar, channel, sid);

        // The first row has its margin reset; every other row takes a top margin derived from the
        // channel.
        if (position == 0) {
            BookViewUtils.resetMargin(itemView);
        } else {
            BookViewUtils.setTopMargin(itemView, channel);
        }
    }

    /**
     * Row 0 gets no margin and the plain inset height, and later rows get globalMarginH and the
     * with-margin inset. For example, singleLayout false at row 0 gives margin 0 and height
     * rightInset, while singleLayout true at row 2 gives margin globalMarginH and height
     * leftInsetWithMargin.
     */
    private void applyBannerSizing(int position) {
        int margin;
        int itemHeight;

        if (!singleLayout) {
            if (position == 0) {
                margin = 0;
                itemHeight = config.rightInset;
            } else {
                margin = config.globalMarginH;
                itemHeight = config.rightInsetWithMargin;
            }
        } else {
            if (position == 0) {
                margin = 0;
                itemHeight = config.leftInset;
            } else {
                margin = config.globalMarginH;
                itemHeight = config.leftInsetWithMargin;
            }
        }
        applyPaddingAndHeight(itemHeight, margin);
    }

    private void bindViews(View view) {
        bannerPager = (BigBannerViewPager) view.findViewById(R.id.vp_book_set_big_banner);
        bannerIndicator = (BigBannerIndicator) view.findViewById(R.id.indicator_big_banner);
        bottomDivider = view.findViewById(R.id.channel_bot_big_banner);
        titleBar = (ChannelTitleBar) view.findViewById(R.id.ctb_big_banner);
    }

    private void setupBanner() {
        BookViewUtils.setViewPagerScroller(
                new PageTurnInterpolator(),
                bannerPager,
                600
        );

        adapter = new BigBannerAdapter(context, dataListener, singleLayout, mode);
        bannerPager.setAdapter(adapter);
        // The adapter is handed to the pager both through the standard setAdapter and through the
        // pager's own setter.
        bannerPager.setMyViewPagerAdapter(adapter);
        bannerPager.addOnPageChangeListener(new BigBannerPageListener(bannerPager));

        bannerIndicator.setViewPagerAdapter(adapter);
        bannerIndicator.refresh();
    }

    /**
     * Non-static so that page callbacks can read the holder's listener, currentPosition and
     * indicator.
     */
    class BigBannerPageListener extends BigBannerPageChangeListener {

        public BigBannerPageListener(BigBannerViewPager bigBannerViewPager) {
            super(bigBannerViewPager);
        }

        @Override
        public void onBannerPageSelected(int position) {
            // Reports the selected page together with the row it belongs to, then moves the
            // indicator to match.
            listener.onProgressChanged(position, currentPosition);
            bannerIndicator.setSelectedPosition(position);
        }
    }

    /**
     * The same margin pads both sides of the pager and separates its pages; the height is written
     * into the existing params cast to RelativeLayout.LayoutParams, so the pager's parent must be
     * a RelativeLayout.
     */
    private void applyPaddingAndHeight(int height, int margin) {
        bannerPager.setPadding(margin, 0, margin, 0);
        bannerPager.setPageMargin(margin);
        ((RelativeLayout.LayoutParams) bannerPager.getLayoutParams()).height = height;
    }

    /**
     * The title bar flag from bind is kept only for row 0; any later row forces the title bar on,
     * places the indicator below the pager and shows the divider. Both singleLayout branches
     * assign the same values, so only position == 0 changes the outcome.
     */
    private void updateLayoutForPosition(int position, boolean showTitleBar, Channel channel, int sid) {
        boolean hasChannelContents;
        boolean showBottomLine;

        if (!singleLayout) {
            if (position == 0) {
                hasChannelContents = true;
                showBottomLine = false;
            } else {
                showTitleBar = true;
                hasChannelContents = false;
                showBottomLine = true;
            }
        } else {
            if (position == 0) {
                hasChannelContents = true;
                showBottomLine = false;
            } else {
                showTitleBar = true;
                hasChannelContents = false;
                showBottomLine = true;
            }
        }

        // The indicator's visibility comes from this call with the series list and a threshold of
        // 1; the selected dot is set only when the call returns true.
        boolean showIndicator = BookViewUtils.showIfListLarger(
                channel.series,
                bannerIndicator,
                1,
                true
        );
        if (showIndicator) {
            bannerIndicator.setSelectedPosition(sid);
        }

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) bannerIndicator.getLayoutParams();

        // Each branch removes the other rule first because the layout params survive recycling,
        // and a holder that moved between row 0 and a later row would otherwise carry both
        // ALIGN_BOTTOM and BELOW.
        if (hasChannelContents) {
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.vp_book_set_big_banner);
        } else {
            params.removeRule(RelativeLayout.ALIGN_BOTTOM);
            params.addRule(RelativeLayout.BELOW, R.id.vp_book_set_big_banner);
        }

        if (showBottomLine) {
            bottomDivider.setVisibility(View.VISIBLE);
        } else {
            bottomDivider.setVisibility(View.GONE);
        }

        if (showTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }

}
