/*
 * Pages a package's books into grid pages, each a RecyclerView whose PackageBookAdapter shows that
 * page's slice with a fixed item width and height. instantiateItem cuts the slice with
 * BookViewUtils.getPageSublist and passes it to bindPage along with the current package.
 * setPackage replaces the book list, records the package that later pages receive, and notifies
 * the pager.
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
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.adapter.PackageBookAdapter;
import com.bravano.vvportal.startup.BookViewUtils;

import java.util.ArrayList;

/***
 * Pager数据形式：
 * item按顺序排列
 * 每页pageSize个item，页内按spanCount列排列
 */

public class PackageContentPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<BookItem> items;
    private final int spanCount;
    /**
     * Fixed at construction and used as the divisor in getCount, so it must be greater than 0.
     */
    private final int pageSize;
    private final float itemHeight;
    private final float itemWidth;
    private final Activity activity;
    private final ViewerActionListener actionHandler;
    /**
     * Null until setPackage, so pages built from the constructor's list alone get a null package.
     */
    private Series currentPackage;

    public PackageContentPagerAdapter(Activity activity, int pageSize, int spanCount,
            ArrayList<BookItem> data, float itemWidth, float itemHeight,
            ViewerActionListener actionHandler) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.spanCount = spanCount;
        this.pageSize = pageSize;
        this.actionHandler = actionHandler;
        // A non-null list is copied, so setPackage leaves the caller's list intact.
        if (data == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = new ArrayList<>(data);
        }
    }

    /**
     * Each page gets a fresh GridLayoutManager and adapter, sized by the item width and height
     * given at construction.
     */
    private void bindPage(View page, ArrayList<BookItem> items) {
        RecyclerView packageBookRv = (RecyclerView) page.findViewById(R.id.rv_package_content);
        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.appContext, spanCount);
        PackageBookAdapter adapter =
                new PackageBookAdapter(activity, items, itemWidth, itemHeight, currentPackage,
                        actionHandler);
        packageBookRv.setHasFixedSize(true);
        packageBookRv.setLayoutManager(layoutManager);
        packageBookRv.setAdapter(adapter);
        packageBookRv.setFocusable(false);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated unattached and added by hand. The returned view is the key that
        // isViewFromObject matches by identity.
        View page = inflater.inflate(R.layout.layout_package_content_page, container, false);
        ArrayList<BookItem> sublist = BookViewUtils.getPageSublist(position, pageSize, items);
        bindPage(page, sublist);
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
        // This is a ceiling division: 13 books with pageSize 6 give 3 pages holding 6, 6 and 1.
        return totalCount % pageSize == 0 ? totalCount / pageSize
                : totalCount / pageSize + 1;
    }

    /**
     * s must be non-null, since its bookList is read directly. A null or empty bookList leaves no
     * pages, and getCount returns 0.
     */
    public void setPackage(Series s) {
        this.items.clear();
        currentPackage = s;
        if (s.bookList != null && !s.bookList.isEmpty()) {
            this.items.addAll(s.bookList);
        }
        notifyDataSetChanged();
    }
}
