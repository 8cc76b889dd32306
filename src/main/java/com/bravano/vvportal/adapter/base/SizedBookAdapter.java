/*
 * Base adapter for book covers of one fixed size, read in pixels from two dimension resources when
 * the adapter is built and kept for subclasses to size their items.
 */
package com.bravano.vvportal.adapter.base;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;

/**
 * 固定大小封面的适配器基类
 */
public abstract class SizedBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final int coverWidth;
    protected final int coverHeight;

    public SizedBookAdapter() {
        // Uses the application-wide instance rather than a passed context, so
        // VVPApplication.instance must already be set when a subclass is constructed.
        Resources resources = VVPApplication.instance.getResources();
        coverWidth = resources.getDimensionPixelSize(R.dimen.series_detail_book_width);
        coverHeight = resources.getDimensionPixelSize(R.dimen.series_detail_book_height);
    }
}
