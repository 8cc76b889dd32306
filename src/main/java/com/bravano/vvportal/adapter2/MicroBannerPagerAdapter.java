/*
 * Pages a list of Series banners and their parallel titles into grid pages rendered by
 * MicroItemAdapter. setConfig stores the page size, channel, column count and divider size, but
 * does not notify. Its values reach only pages built afterwards, such as those rebuilt by
 * setBanners. instantiateItem cuts both lists with the same position and page size and hands them
 * to bindBanners.
 */
package com.bravano.vvportal.adapter2;

import android.content.Context;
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
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.SpacingDecoration;
import com.bravano.vvportal.adapter.MicroItemAdapter;
import com.bravano.vvportal.startup.BookViewUtils;

import java.util.ArrayList;

public class MicroBannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private final LayoutDimens displayConfig;
    private final ViewerActionListener actionHandler;

    private LayoutInflater inflater;

    /**
     * Starts at 1 and is the divisor in getCount. spanCount stays 0 until setConfig, and
     * GridLayoutManager rejects a span count below 1, so setConfig must come before the first page
     * is built.
     */
    private int pageSize;
    private ArrayList<Series> banners;
    /**
     * Sliced with the same indices as banners, so page titles line up with page banners only while
     * both lists are index-aligned.
     */
    private ArrayList<String> bannerTitles;

    private Channel section;

    private int spanCount;
    private int dividerSize;

    private int itemPadding;

    public MicroBannerPagerAdapter(Context context, LayoutDimens displayConfig,
            ViewerActionListener actionHandler, int itemPadding) {

        this.itemPadding = itemPadding;
        this.displayConfig = displayConfig;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.pageSize = 1;
        this.banners = new ArrayList<>();
        this.bannerTitles = new ArrayList<>();
        this.actionHandler = actionHandler;
    }

    /**
     * Every page gets a fresh grid and adapter. The divider size from setConfig and
     * channelBottomSizeSmall go to the spacing decoration.
     */
    private void bindBanners(View root, ArrayList<Series> banners,
            ArrayList<String> bannerTitles) {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.rv_banner_micro);
        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.appContext, spanCount);

        MicroItemAdapter adapter =
                new MicroItemAdapter(VVPApplication.appContext, section, banners, bannerTitles,
                        actionHandler, displayConfig, itemPadding);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        rv.setFocusable(false);
        rv.addItemDecoration(new SpacingDecoration(context, -1, dividerSize, -1,
                        displayConfig.channelBottomSizeSmall));
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.layout_banner_micro, container, false);

        ArrayList<Series> data = BookViewUtils.getPageSublist(position, pageSize, banners);
        ArrayList<String> titlesData =
                BookViewUtils.getPageSublist(position, pageSize, bannerTitles);

        bindBanners(page, data, titlesData);
        container.addView(page);
        return page;
    }

    public void setConfig(int pageSize, Channel section, int spanCount, int dividerSize) {
        this.pageSize = pageSize;
        this.section = section;
        this.spanCount = spanCount;
        this.dividerSize = dividerSize;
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
        int totalCount = banners.size();
        // Only banners count, so 5 banners with pageSize 2 give 3 pages, whatever the number of
        // titles.
        return totalCount % pageSize == 0 ? totalCount / pageSize : totalCount / pageSize + 1;
    }

    /**
     * Both lists are always cleared, and null or empty arguments leave them empty. The caller's
     * lists are only read, with their elements copied into the adapter's own lists.
     */
    public void setBanners(ArrayList<Series> banners, ArrayList<String> bannerTitles) {
        this.banners.clear();
        this.bannerTitles.clear();

        if (banners != null && !banners.isEmpty()) {
            this.banners.addAll(banners);
        }

        if (bannerTitles != null && !bannerTitles.isEmpty()) {
            this.bannerTitles.addAll(bannerTitles);
        }
        notifyDataSetChanged();
    }
}
