package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter2.BigCoverPagerAdapter;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.BookViewUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * ViewHolder for displaying a large cover banner for book sets.
 * It uses a ViewPager to allow horizontal scrolling through different book covers.
 */
public class BookSetBigCoverHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    /**
     * A banner of book covers paged horizontally, with a dot indicator and an optional channel
     * title bar.
     */
    private final View itemView;
    private final Activity activity;
    private final LayoutDimens layoutConfig;
    private final ProgressListener pageListener;
    private final ViewerActionListener dataListener;
    private final boolean noBottomMargin;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ChannelTitleBar titleBar;
    private BigCoverPagerAdapter adapter;
    private boolean circularMode;
    private boolean titleHidden;

    /**
     * Adapter position of this row, sent with every page change so the listener knows which banner
     * moved.
     */
    private int currentPosition;

    public BookSetBigCoverHolder(View itemView, Activity activity, boolean circularMode, boolean noBottomMargin,
                                 boolean titleHidden,
                                 ProgressListener pageListener, ViewerActionListener actionListener,
                                 LayoutDimens layoutConfig) {
        super(itemView);

        this.itemView   = itemView;
        this.activity   = activity;
        this.layoutConfig = layoutConfig;
        this.pageListener = pageListener;
        dataListener    = actionListener;
        this.circularMode = circularMode;
        this.noBottomMargin = noBottomMargin;
        this.titleHidden    = titleHidden;

        bindViews(itemView);
        setupPager();
    }

    /** Bind references to inflated child views. */
    private void bindViews(View view) {
        viewPager    = (ViewPager) view.findViewById(R.id.vp_book_set_big_cover);
        indicator    = (CirclePageIndicator) view.findViewById(R.id.indicator_book_set_big_cover);
        titleBar     = (ChannelTitleBar) view.findViewById(R.id.ctb_big_cover);

        // The channel background is set only when the title is shown; runs from bindViews, so
        // titleHidden must be assigned before it.
        if (!titleHidden) {
            view.setBackground(activity.getResources().getDrawable(R.drawable.bg_channel));
        }
    }

    /** Apply bottom margin to the item view unless noBottomMargin flag is set. */
    private void applyBottomMargin(View view) {
        if (!noBottomMargin) {
            // Cast assumes the row is laid out by a RecyclerView; the margin comes from the layout
            // config.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.bottomMargin = layoutConfig.channelBottomSize;
        }
    }

    /** Initialize the ViewPager adapter and attach it along with the page indicator. */
    private void setupPager() {
        // The adapter is created once per holder; bindData only replaces its items.
        adapter = new BigCoverPagerAdapter(activity, titleHidden, circularMode, layoutConfig, null, dataListener);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Callback from ViewPager: triggered immediately after a new page is selected.
     * Forwards the position change to the page listener.
     */
    @Override
    public void onPageSelected(int position) {
        // Reports the new page together with this row's adapter position.
        pageListener.onProgressChanged(position, currentPosition);
    }

    /**
     * Callback from ViewPager: triggered while the page is being scrolled.
     * Not used in this implementation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Callback from ViewPager: triggered when the scroll state changes.
     * Not used in this implementation.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Binds channel data to this ViewHolder.
     * Sets up the title bar, applies margins, and configures the ViewPager with the available series.
     */
    public void bindData(int position, Channel channel, int sid) {
        currentPosition = position;

        if (titleHidden) {
            // 隐藏标题栏
            titleBar.setVisibility(View.GONE);
        } else {
            BookViewUtils.setTitleBar(channel.items, channel.thumb, channel.dateOpen, titleBar, false);
        }
        // Only the first series is used; an empty series list or book list leaves the pager,
        // margin and indicator as they were.
        if (!channel.series.isEmpty()) {
            Series series = channel.series.get(0);
            if (!series.bookList.isEmpty()) {
                applyBottomMargin(itemView);

                ArrayList<BookItem> bookItems = series.bookList;
                adapter.setItems(bookItems);
                // sid is used directly as the pager index.
                viewPager.setCurrentItem(sid);
                // The indicator's visibility depends on the book list, with 1 passed as its
                // threshold.
                BookViewUtils.showIfListLarger(bookItems, indicator, 1, true);
            }
        }
    }
}
