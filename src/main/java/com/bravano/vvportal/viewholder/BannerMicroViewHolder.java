/*
 * A RecyclerView row that shows a channel's series as a horizontally paged grid, with a circle
 * indicator and a title bar. The constructor finds the views and attaches a single
 * MicroBannerPagerAdapter to the pager for the holder's lifetime. Each bindData call then
 * reconfigures that same adapter for the channel being bound. Every page selection is reported to
 * the ProgressListener along with the row position stored by the last bindData, so the owner can
 * hand that page back through the current argument on the next bind.
 */
package com.bravano.vvportal.viewholder;

import android.content.Context;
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
import com.bravano.vvportal.adapter2.MicroBannerPagerAdapter;
import com.bravano.vvportal.startup.BookViewUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class BannerMicroViewHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {
    private ChannelTitleBar titleBar;
    private CirclePageIndicator indicator;
    private ViewPager pager;
    private MicroBannerPagerAdapter adapter;

    private final View itemView;
    private final Context context;
    private final ProgressListener pageListener;
    private final ViewerActionListener clickListener;
    private LayoutDimens config;

    /**
     * Adapter position of the row, stored in bindData and sent back with each page selection; it
     * stays 0 until the first bind.
     */
    private int position;
    private int mode;

    public BannerMicroViewHolder(View itemView, Context context, LayoutDimens config,
                                 ProgressListener pageListener, ViewerActionListener clickListener, int mode) {
        super(itemView);

        this.mode = mode;
        this.config = config;
        this.itemView = itemView;
        this.context = context;
        this.pageListener = pageListener;
        this.clickListener = clickListener;

        // bindViews has to run first, because setupPager dereferences pager and indicator.
        bindViews(itemView);
        setupPager();
    }

    /**
     * Columns per page: level 2 gives 4, and every other level, including 3, gives 5.
     */
    private int getColumnCount(Channel section) {
        switch (section.level) {
            case 2:
                return 4;
            default:
                return 5;
        }
    }

    private void bindViews(View base) {
        titleBar = (ChannelTitleBar) base.findViewById(R.id.ctb_banner_micro);
        indicator = (CirclePageIndicator) base.findViewById(R.id.indicator_banner_micro);
        pager = (ViewPager) base.findViewById(R.id.vp_banner_micro);
    }

    private void setupPager() {
        adapter = new MicroBannerPagerAdapter(context, config, clickListener, mode);
        pager.setAdapter(adapter);

        indicator.setViewPager(pager);
        pager.addOnPageChangeListener(this);
    }

    public void bindData(int position, Channel section, int current) {
        this.position = position;

        int columns = getColumnCount(section);
        // Width handed to the adapter is weight times columns, e.g. weight 2 at level 2 gives 2 *
        // 4 = 8.
        int width = section.weight * columns;

        // An empty series skips every update, so a recycled holder keeps the previous channel's
        // pages, title and margins.
        if (!section.series.isEmpty()) {
            int spacing;
            // Spacing by level: 2 uses microSpacingBig5, 3 uses microSpacingBig4, and any other
            // level uses microSpacingSmall5.
            switch (section.level) {
                case 2:
                    spacing = config.microSpacingBig5;
                    break;
                case 3:
                    spacing = config.microSpacingBig4;
                    break;
                default:
                    spacing = config.microSpacingSmall5;
                    break;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pager.getLayoutParams();
            // The negative right margin pushes the pager's right edge outward by the chosen
            // spacing.
            params.setMargins(0, 0, -spacing, 0);

            // The adapter gets its size settings and the new banner list before setCurrentItem, so
            // the restored page index applies to the new list.
            adapter.setConfig(width, section, columns, spacing);
            adapter.setBanners(section.series, section.type2);
            pager.setCurrentItem(current);

            BookViewUtils.setTitleBar(section.items,
                    section.thumb, section.dateOpen, titleBar, false);
            BookViewUtils.showIfListLarger(section.series, indicator, width, true);

            BookViewUtils.setTopMargin(itemView, section);
        }
    }


    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // i is the selected page index; position is the row index from the latest bindData.
        pageListener.onProgressChanged(i, position);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
