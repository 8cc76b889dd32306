/*
 * Fills one channel's rows in one of two modes fixed at construction. In category mode it shows
 * catalogs, each drawn with a list or image layout taken from the app configuration; otherwise it
 * shows series banners paired by position with a title list. getItemCount, getItemViewType,
 * onCreateViewHolder and onBindViewHolder all branch on the same mode flag, so only the lists of
 * the chosen mode are set and the others stay null. Lists passed in are kept by reference, so
 * changes the caller makes show after a notify call.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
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
import com.bravano.vvportal.viewholder.CategoryImageViewHolder;
import com.bravano.vvportal.viewholder.DiscoverCategoryViewHolder;
import com.bravano.vvportal.viewholder.EmptyViewHolder;
import com.bravano.vvportal.viewholder.NormalBannerViewHolder;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Channel section;
    private final String title;
    private final LayoutInflater inflater;

    /**
     * Set only outside category mode; null in category mode.
     */
    private ArrayList<Series> banners;
    private ArrayList<String> bannerTitles;
    /**
     * Set only in category mode; null otherwise.
     */
    private ArrayList<Catalog> categories;

    private final ViewerActionListener callback;
    private final DownloadListener filterListener;
    private final NoteListener scrollHelper;
    private final boolean compact;
    private final boolean categoryMode;
    private int columns;
    private final LayoutDimens listener;

    public ChannelAdapter(Context context, Channel section, ArrayList<Series> banners, ArrayList<String> bannerTitles,
                          ArrayList<Catalog> catalogs, String title, ViewerActionListener callback, NoteListener scrollHelper, DownloadListener filterListener,
                          boolean compact, boolean categoryMode, LayoutDimens listener, int columns) {
        this.columns = columns;
        this.section = section;
        this.title = title;
        this.listener = listener;
        this.scrollHelper = scrollHelper;
        this.filterListener = filterListener;
        this.compact = compact;
        this.categoryMode = categoryMode;

        inflater = LayoutInflater.from(context);
        // A null list for the active mode is replaced by an empty one, so getItemCount returns 0
        // rather than failing.
        if (categoryMode) {
            if (catalogs == null) {
                categories = new ArrayList<>();
            } else {
                categories = catalogs;
            }
        } else {
            if (banners == null) {
                this.banners = new ArrayList<>();
            } else {
                this.banners = banners;
            }

            if (bannerTitles == null) {
                this.bannerTitles = new ArrayList<>();
            } else {
                this.bannerTitles = bannerTitles;
            }
        }
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        int s = 0;
        // The null checks cover the lists of the inactive mode, which are never assigned.
        if (categoryMode) {
            if (categories != null) {
                s = categories.size();
            }
        } else {
            if (banners != null) {
                s = banners.size();
            }
        }
        return s;
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        if (categoryMode) {
            if (this.categories == null || this.categories.isEmpty()) {
                result = -1;
            } else {
                // 1 = list layout, 2 = image layout, as configured for the app
                result = VVPApplication.instance.appConfig.categoryType;
            }
        } else {
            // Outside category mode the type is always -1, and onCreateViewHolder does not look at
            // it.
            result = -1;
        }

        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (categoryMode) {
            // Any type other than 1 or 2, such as -1 or a configured value of 3, falls through to
            // the empty holder, which onBindViewHolder leaves unbound.
            if (viewType == 2) {
                View view = inflater.inflate(R.layout.holder_category_img, parent, false);
                CategoryImageViewHolder imageViewHolder = new CategoryImageViewHolder(view, listener, scrollHelper);
                holder = imageViewHolder;
            } else if (viewType == 1) {
                View view = inflater.inflate(R.layout.holder_category_list, parent, false);
                holder = new DiscoverCategoryViewHolder(view, inflater, filterListener);
            } else {
                View view = inflater.inflate(R.layout.holder_channel_none, parent, false);
                holder = new EmptyViewHolder(view);
            }
        } else {
            // Every banner row gets a holder built with the same title, compact flag and column
            // count.
            View view = inflater.inflate(R.layout.item_normal_banner, parent, false);
            holder = new NormalBannerViewHolder(view, title, compact, callback, listener, columns);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NormalBannerViewHolder) {
            // bannerTitles must be at least as long as banners; with 4 banners and 3 titles,
            // binding position 3 throws IndexOutOfBoundsException.
            if (banners != null && bannerTitles != null) {
                Series series = banners.get(position);
                String title = bannerTitles.get(position);
                ((NormalBannerViewHolder) holder).bindData(position, section, series, title);
            }
        } else if (holder instanceof CategoryImageViewHolder) {
            if (categories != null) {
                // Image and list holders receive the same catalog and channel, but only the image
                // holder also gets the position.
                Catalog catalog = categories.get(position);
                ((CategoryImageViewHolder) holder).bind(position, catalog, section);
            }
        } else if (holder instanceof DiscoverCategoryViewHolder) {
            if (categories != null) {
                Catalog catalog = categories.get(position);
                ((DiscoverCategoryViewHolder) holder).bind(catalog, section);
            }
        }
    }
}
