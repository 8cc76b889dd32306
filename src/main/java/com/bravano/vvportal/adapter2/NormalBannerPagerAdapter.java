/*
 * Pages a Channel's content into grid pages rendered by ChannelAdapter. isSingleRow, fixed at
 * construction, selects the source. In single-row mode the channel's catalogs are paged; otherwise
 * its series with their parallel type2 titles are. The unused list stays empty and is passed on as
 * null. setSection loads the channel, page size and current title, then notifies, and getCount and
 * instantiateItem read whichever list the mode selects.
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
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.SpacingDecoration;
import com.bravano.vvportal.adapter.ChannelAdapter;
import com.bravano.vvportal.startup.BookViewUtils;

import java.util.ArrayList;

public class NormalBannerPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final LayoutDimens displayConfig;

    /**
     * Filled only in the multi-row mode, alongside bannerTitles. articleItems is filled only in
     * the single-row mode.
     */
    private final ArrayList<Series> bannerItems;
    private final ArrayList<Catalog> articleItems;
    private ArrayList<String> bannerTitles;

    private final int spanCount;

    private final ViewerActionListener actionHandler;
    private final NoteListener itemCallback;
    private final DownloadListener clickHandler;
    private Channel section;

    //是否大模式
    private final boolean isLarge;

    private final boolean isSingleRow;

    /**
     * Set from the channel in setSection and handed unchanged to every page's ChannelAdapter.
     */
    private String currentTitle;

    /**
     * Starts at 1 and is replaced by setSection. It decides how the lists are sliced into pages.
     */
    private int pageSize;
    /**
     * Passed unchanged to ChannelAdapter; the pager's own slicing uses pageSize.
     */
    private int itemsPerPage;
    private final int dividerSize;

    public NormalBannerPagerAdapter(Context context, int spanCount,
            ViewerActionListener actionHandler, NoteListener clickHandler,
            DownloadListener itemCallback, boolean isLarge, boolean isSingleRow, int dividerSize,
            LayoutDimens displayConfig, int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
        this.dividerSize = dividerSize;
        this.inflater = LayoutInflater.from(context);
        this.spanCount = spanCount;
        this.pageSize = 1;
        this.bannerItems = new ArrayList<>();
        this.bannerTitles = new ArrayList<>();
        this.articleItems = new ArrayList<>();
        this.actionHandler = actionHandler;
        this.itemCallback = clickHandler;
        this.clickHandler = itemCallback;
        this.isLarge = isLarge;
        this.isSingleRow = isSingleRow;
        this.displayConfig = displayConfig;
    }

    /**
     * Depending on the mode, either the series and titles or the articles arrive as null. The
     * divider dimension follows isLarge, and the constructor's dividerSize is the last decoration
     * argument.
     */
    private void bindBanners(View page, ArrayList<Series> bannerItems,
            ArrayList<String> titles, ArrayList<Catalog> articles) {
        RecyclerView rvBannerSmall = (RecyclerView) page.findViewById(R.id.rv_banner_normal_small);
        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.appContext, spanCount);

        ChannelAdapter channelAdapter =
                new ChannelAdapter(VVPApplication.appContext, section, bannerItems, titles, articles,
                        currentTitle, actionHandler, itemCallback, clickHandler, isLarge,
                        isSingleRow, displayConfig, itemsPerPage);
        rvBannerSmall.setHasFixedSize(true);
        rvBannerSmall.setLayoutManager(layoutManager);
        rvBannerSmall.setAdapter(channelAdapter);
        rvBannerSmall.setFocusable(false);
        int dividerId = isLarge ? R.dimen.banner_normal_divider : R.dimen.banner_small_divider;
        rvBannerSmall.addItemDecoration(new SpacingDecoration(VVPApplication.appContext, dividerId, 0, -1,
                dividerSize));
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = inflater.inflate(R.layout.layout_normal_banner, container, false);
        // These stay null for the list the mode does not use, so ChannelAdapter receives null for
        // that side.
        ArrayList<Series> data = null;
        ArrayList<String> dataTags = null;
        ArrayList<Catalog> dataArticles = null;
        if (isSingleRow) {
            dataArticles = BookViewUtils.getPageSublist(position, pageSize, articleItems);
        } else {
            data = BookViewUtils.getPageSublist(position, pageSize, bannerItems);
            dataTags = BookViewUtils.getPageSublist(position, pageSize, bannerTitles);
        }
        bindBanners(root, data, dataTags, dataArticles);
        container.addView(root);
        return root;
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
        // This is a ceiling division over the mode's list: 9 series with pageSize 4 give 3 pages,
        // and an empty list gives 0.
        int totalCount;
        if (isSingleRow) {
            totalCount = articleItems.size();
        } else {
            totalCount = bannerItems.size();
        }
        return totalCount % pageSize == 0 ? totalCount / pageSize
                : totalCount / pageSize + 1;
    }

    /**
     * The page size and section are stored even when section is null. In that case the old lists
     * and title stay, and the notify rebuilds the pages with the new page size. A non-null section
     * clears all three lists before refilling the one set its mode uses.
     */
    public void setSection(Channel section, int pageSize) {
        this.pageSize = pageSize;
        this.section = section;

        if (section != null) {
            // channelIdentifier is what is passed on as the current title.
            currentTitle = section.channelIdentifier;
            bannerItems.clear();
            bannerTitles.clear();
            articleItems.clear();

            if (isSingleRow) {
                if (section.catalogs != null && !section.catalogs.isEmpty()) {
                    articleItems.addAll(section.catalogs);
                }
            } else {
                if (section.series != null && !section.series.isEmpty()) {
                    bannerItems.addAll(section.series);
                }

                if (section.type2 != null && !section.type2.isEmpty()) {
                    bannerTitles.addAll(section.type2);
                }
            }
        }
        notifyDataSetChanged();
    }
}
