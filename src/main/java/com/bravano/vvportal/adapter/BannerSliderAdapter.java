/*
 * Feeds a horizontal slider of book banners, capped at eight slides. setBanners replaces the data
 * and recomputes one badge flag, shared by every slide, from each book's download state. Each
 * holder receives the listener at creation and the book plus badge flag at bind time, and
 * clearBanners empties the slider and restores the badge to shown.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.viewholder.BannerSliderViewHolder;

import java.util.ArrayList;

public class BannerSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BookmarkListener listener;
    private LayoutInflater inflater;
    private ArrayList<BookItem> banners;
    private final LayoutDimens callback;
    /**
     * Shared by all slides, so the badge appears on every banner or on none.
     */
    private boolean showBadge;

    public BannerSliderAdapter(Context context, LayoutDimens layoutDimens) {

        inflater = LayoutInflater.from(context);
        banners = new ArrayList<>();

        this.callback = layoutDimens;
        showBadge = true;
    }

    @Override
    public int getItemCount() {
        // For example 12 banners give 8 rows, so books at index 8 and above are never bound.
        int s = banners.size();
        /**
         * 最大显示8本
         */
        if (s >= 8) s = 8;
        return s;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_banner_slider_item, parent, false);
        BannerSliderViewHolder holder = new BannerSliderViewHolder(view, callback);
        // The holder keeps whatever listener is set at this moment, so setListener must run before
        // rows are created for them to receive it.
        holder.setListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BannerSliderViewHolder) {
            ((BannerSliderViewHolder) holder).bind(banners.get(position), showBadge);
        }
    }

    public void setListener(BookmarkListener listener) {
        // A null argument is ignored and the previous listener is kept.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public void setBanners(final ArrayList<BookItem> list) {
        banners.clear();

        // With a null or empty list the slider empties but showBadge keeps its previous value.
        if (list != null && !list.isEmpty()) {
            this.banners.addAll(list);

            // the badge is shown only when every book passes the state check
            boolean containNeedUpdate = false;
            for (BookItem book : list) {
                if (!AppStateChecks.isTypeTwoToFour(book.downloadState)) {
                    containNeedUpdate = true;
                    break;
                }
            }

            showBadge = !containNeedUpdate;
        }

        notifyDataSetChanged();
    }

    public void clearBanners() {
        banners.clear();
        showBadge = true;
        notifyDataSetChanged();
    }
}
