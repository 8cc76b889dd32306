/*
 * Pages a series' book list into grid or list pages, each a RecyclerView whose BookListAdapter
 * shows that page's slice. setData loads the series and channel, recomputes allFree, and notifies
 * the pager. instantiateItem then cuts each page's slice with BookViewUtils.getPageSublist and
 * binds it through bindPage. setPageSize only stores the value, so a new size applies once
 * something triggers notifyDataSetChanged, such as setData.
 */
package com.bravano.vvportal.adapter2;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.SpacingDecoration;
import com.bravano.vvportal.adapter.BookListAdapter;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;

import java.util.ArrayList;

public class ImageListPagerAdapter extends PagerAdapter {
    private final LayoutDimens displayConfig;
    private final LayoutInflater inflater;
    private final ArrayList<BookItem> items;
    private final int spanCount;
    private final Activity activity;

    private final boolean isLarge;
    private final boolean isWide;
    private final boolean isListMode;
    private final boolean isBigScreen;
    /**
     * Starts at 1, so each book has its own page until setPageSize is called. It is the divisor in
     * getCount.
     */
    private int pageSize;

    private Channel section;
    private ViewerActionListener actionHandler;
    /**
     * Passed to every page's BookListAdapter. setData sets it true and clears it at the first item
     * that fails isTypeTwoToFour.
     */
    private Boolean allFree;

    public ImageListPagerAdapter(Activity activity, boolean isListMode, boolean isBigScreen,
            boolean isLarge, boolean isWide, int spanCount, LayoutDimens displayConfig,
            ViewerActionListener actionHandler) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.isLarge = isLarge;
        this.isWide = isWide;
        this.isListMode = isListMode;
        this.isBigScreen = isBigScreen;
        this.spanCount = spanCount;
        this.pageSize = 1;
        this.displayConfig = displayConfig;
        this.actionHandler = actionHandler;
        this.items = new ArrayList<>();
        this.allFree = true;
    }

    /**
     * Each page gets its own GridLayoutManager with spanCount columns and its own adapter. List
     * mode adds spacing, with the divider dimension chosen by isBigScreen. Grid pages get no
     * decoration.
     */
    private void bindPage(View page, ArrayList<BookItem> data, int position) {
        RecyclerView rvImg = (RecyclerView) page.findViewById(R.id.rv_img);
        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.appContext, spanCount);

        BookListAdapter adapter =
                new BookListAdapter(activity, data, isListMode, isBigScreen, isLarge, isWide,
                        spanCount, allFree, displayConfig, actionHandler, section);
        rvImg.setHasFixedSize(true);
        rvImg.setLayoutManager(layoutManager);
        rvImg.setAdapter(adapter);
        rvImg.setFocusable(false);
        if (isListMode) {
            int dividerId = isBigScreen ? R.dimen.banner_big_list_item_divider
                    : R.dimen.banner_small_list_item_divider;
            rvImg.addItemDecoration(
                    new SpacingDecoration(activity, dividerId, 0, -1,
                            displayConfig.channelBottomSize));
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;
        // The mode fixed at construction chooses the page layout for every page.
        if (isListMode) {
            page = inflater.inflate(R.layout.layout_list, container, false);
        } else {
            page = inflater.inflate(R.layout.layout_img, container, false);
        }
        ArrayList<BookItem> data = BookViewUtils.getPageSublist(position, pageSize, items);
        bindPage(page, data, position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        int totalCount = items.size();
        // This is a ceiling division: 7 items with pageSize 3 give 3 pages, and an empty list
        // gives 0.
        return totalCount % pageSize == 0 ? totalCount / pageSize
                : totalCount / pageSize + 1;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * currentSeries must be non-null, since its bookList is read directly. A null or empty
     * bookList leaves the pager empty with allFree true, because the loop never runs.
     */
    public void setData(Series currentSeries, Channel currentChannel) {
        this.items.clear();
        this.section = currentChannel;
        if (currentSeries.bookList != null && !currentSeries.bookList.isEmpty()) {
            this.items.addAll(currentSeries.bookList);
        }
        this.allFree = true;
        for (BookItem bookItem : this.items) {
            if (!AppStateChecks.isTypeTwoToFour(bookItem.downloadState)) {
                this.allFree = false;
                break;
            }
        }
        notifyDataSetChanged();
    }
}
