/*
 * Shows one channel as a paged strip of images in a RecyclerView row, with a circle indicator and
 * a title bar. The constructor fixes a per-page span count from the multi-row and landscape flags,
 * builds the ImageListPagerAdapter with it, and wires the pager, indicator and page listener once.
 * bindData then gives the adapter the first series of a channel and restores the saved page. Later
 * page changes are reported through the ProgressListener together with the card's adapter
 * position.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.adapter2.ImageListPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

public class BannerListHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    private final boolean showTitle;
    private final boolean isLandscape;
    private final boolean isMultiRow;
    private final boolean showIndicator;
    private final Activity activity;
    private final ProgressListener pageListener;
    private final ViewerActionListener bookListener;
    private final LayoutDimens config;
    /**
     * Despite its name this holds a span count read from LayoutDimens, not a pixel width; bindData
     * multiplies it by the channel weight to get the items per page.
     */
    private final int itemWidth;
    private final View itemView;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ChannelTitleBar titleBar;

    private ImageListPagerAdapter adapter;

    private int currentPosition;

    public BannerListHolder(View itemView, Activity activity, boolean showTitle, boolean isMultiRow, boolean isLandscape, boolean showIndicator, LayoutDimens config, ProgressListener itemListener, ViewerActionListener listener) {
        super(itemView);
        this.itemView = itemView;
        this.activity = activity;
        this.showTitle = showTitle;
        this.isLandscape = isLandscape;
        this.isMultiRow = isMultiRow;
        this.showIndicator = showIndicator;
        this.pageListener = itemListener;
        this.bookListener = listener;
        this.config = config;

        // Multi-row lists take the list span counts and single-row banners take the image span
        // counts; landscape picks the big value of each pair.
        if (isMultiRow) {
            itemWidth = isLandscape ? config.bigListSpanCount : config.smallListSpanCount;
        } else {
            itemWidth = isLandscape ? config.bigImgSpanCount : config.smallImgSpanCount;
        }

        // Views must be found before setupViews, which dereferences the pager and the indicator.
        findViews(itemView);
        setupViews();
    }

    private void findViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_banner_img_list);
        indicator = itemView.findViewById(R.id.indicator_banner_img_list);
        titleBar = itemView.findViewById(R.id.ctb_banner_img_list);
    }

    private void setupViews() {

        adapter = new ImageListPagerAdapter(activity, isMultiRow, isLandscape, showTitle, showIndicator, itemWidth, config, bookListener);
        viewPager.setAdapter(adapter);
        // The pager receives its adapter before this call because CirclePageIndicator rejects a
        // ViewPager that has no adapter.
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        if (isMultiRow) {
            int padding = isLandscape ? config.bigListPadding : config.smallListPadding;
            viewPager.setPadding(padding, 0, padding, 0);
        }

        // multi-row lists only change the right margin
        if (isMultiRow) {
            // The pager keeps its other margins; only the right margin is replaced, with the list
            // divider value.
            int right = isLandscape ? config.bigListDividerReverse : config.smallListDividerReverse;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, right, lp.bottomMargin);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Reports the newly selected page together with the card position stored by the last
        // bindData, which is 0 before any bind.
        pageListener.onProgressChanged(position, currentPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    public void bindData(int cardPosition, Channel section, int channelCurrentPage) {
        // Stored before the empty checks, so page events name the newest card even when binding
        // stops early.
        currentPosition = cardPosition;

        // Example: a span count of 3 and a section weight of 2 give 6 items per page.
        int itemSizeInPage = itemWidth * section.weight;

        // A channel with no series, or whose first series has no books, returns here and leaves
        // the adapter, title bar and indicator as they were.
        if (section.series.isEmpty()) return;

        final Series book = section.series.get(0);

        if (book.bookList.isEmpty()) return;

        adapter.setPageSize(itemSizeInPage);
        adapter.setData(book, section);
        // Runs after setData because ViewPager clamps the requested page to the adapter's current
        // count.
        viewPager.setCurrentItem(channelCurrentPage);
        BookViewUtils.setTitleBar(section.items, section.thumb, section.dateOpen, titleBar, false);
        BookViewUtils.showIfListLarger(book.bookList, indicator, itemSizeInPage, true);
        BookViewUtils.setTopMargin(itemView, section);
    }
}
