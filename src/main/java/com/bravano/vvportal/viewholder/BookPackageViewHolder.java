/*
 * Shows the books of a channel's first series as a paged package with a circle indicator and one
 * action button. The constructor reads sizes and corner radii from LayoutDimens and wires the
 * PackageContentPagerAdapter, indicator and page listener once. bindData hands the series to the
 * adapter, restores the saved page and stores the action code from BookViewUtils.applyCoverState.
 * Page changes are reported with this row's adapter position, and button clicks act only when that
 * code is 2.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.adapter2.PackageContentPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

public class BookPackageViewHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private final float cornerRadiusX;
    private final float cornerRadiusY;
    private final int coverWidth;
    private final int coverHeight;
    private final Activity activity;
    private final ViewerActionListener actionListener;
    private final ProgressListener itemListener;
    private int actionType;
    private int actionMargin;

    private int position;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ImageView actionButton;

    private PackageContentPagerAdapter adapter;

    private Series currentBook;

    public BookPackageViewHolder(View itemView, Activity activity, ProgressListener itemListener, ViewerActionListener actionListener, LayoutDimens config) {
        super(itemView);

        this.activity = activity;
        this.itemListener = itemListener;
        this.actionListener = actionListener;

        // Go by the values: coverWidth holds config.itemsPerPage and coverHeight holds
        // config.columnsPerPage. The radii come from the package book height and width, and all
        // four go to the adapter as given.
        coverWidth = config.itemsPerPage;
        coverHeight = config.columnsPerPage;

        cornerRadiusX = config.packageBookHeight;
        cornerRadiusY = config.packageBookWidth;
        // The int cast truncates the float offset toward zero before it becomes the button's right
        // margin.
        actionMargin = (int) config.packageLeftOffset;
        // Starts at 2, so a click before binding reaches the series branch, which stops there
        // because currentBook is still null.
        actionType = 2;

        findViews(itemView);
        setupViews();
    }

    private void findViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_book_package);
        indicator = itemView.findViewById(R.id.indicator_book_set_book_package);
        actionButton = itemView.findViewById(R.id.btn_book_package_action);
    }

    private void setupViews() {
        adapter = new PackageContentPagerAdapter(activity, coverWidth, coverHeight, null, cornerRadiusX, cornerRadiusY, actionListener);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // Registers this holder as the page listener, so onPageSelected below reports each page selection.
        viewPager.addOnPageChangeListener(this);

        ((RelativeLayout.LayoutParams) actionButton.getLayoutParams()).rightMargin = actionMargin;
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        itemListener.onProgressChanged(position, this.position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    public void bindData(int position, Channel bookSet, int channelCurrentPage) {
        // Stored before the empty checks, so page events always carry the latest row position.
        this.position = position;

        if(bookSet.series.isEmpty()) return;
        currentBook = bookSet.series.get(0);

        if(currentBook.bookList.isEmpty()) return;

        adapter.setPackage(currentBook);
        // Called after setPackage so that ViewPager clamps the saved page against the new page
        // count.
        viewPager.setCurrentItem(channelCurrentPage);

        BookViewUtils
                .showIfListLarger(currentBook.bookList, indicator, coverWidth, false);

        actionType = BookViewUtils.applyCoverState(currentBook, actionButton);
    }

    @Override
    public void onClick(View view) {
        // The handler switches on the stored code rather than the view id; only the action button
        // has this listener, and codes other than 2 are ignored.
        switch (actionType) {

            case 2:
                if (currentBook == null) break;
                actionListener
                        .onAction(currentBook.id,
                                2,
                                -1,
                                currentBook.itemTitle, currentBook.code, currentBook.name, currentBook.rank, currentBook.thumb, currentBook.tags, "", "");
                break;
        }
    }
}
