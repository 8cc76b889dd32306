package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

/**
 * The banner images of a channel, one series a page. With more than one series the pages repeat
 * many times over, so the banner can be swiped (and scrolled) round in both directions; it starts
 * at startPosition, in the middle.
 */
public class BigBannerAdapter extends PagerAdapter {
    /**
     * With n banners the pager has n * LOOPS pages; e.g. 3 banners give 600 pages.
     */
    private static final int LOOPS = 200;

    private final Context context;
    private final ViewerActionListener listener;
    // the holder's layout choice (which inset height it gives the pager) and its mode, passed on
    // with clicks
    private final boolean singleLayout;
    private final int mode;

    private Channel channel;
    private final ArrayList<Series> banners = new ArrayList<>();
    private final ArrayList<String> covers = new ArrayList<>();
    private String channelPath;

    public int startPosition;

    public BigBannerAdapter(Context context, ViewerActionListener listener, boolean singleLayout, int mode) {
        this.context = context;
        this.listener = listener;
        this.singleLayout = singleLayout;
        this.mode = mode;
    }

    /**
     * The series and their cover file names (matched by index) of the channel, and the channel's
     * image folder.
     */
    public void setData(Channel channel, ArrayList<Series> series, ArrayList<String> coverNames, String channelPath) {
        this.channel = channel;
        this.channelPath = channelPath;
        banners.clear();
        covers.clear();
        if (series != null) banners.addAll(series);
        if (coverNames != null) covers.addAll(coverNames);
        int size = banners.size();
        // The start is a multiple of the size, so it shows banner 0: e.g. 3 banners start at 300,
        // and 300 % 3 is 0. With one banner or none it is 0.
        startPosition = size > 1 ? size * (LOOPS / 2) : 0;
        notifyDataSetChanged();
    }

    /** The number of distinct banners. */
    public int getRealCount() {
        return banners.size();
    }

    @Override
    public int getCount() {
        int size = banners.size();
        // A single banner gets just one page, so it can't be swiped round; no banners give an
        // empty pager.
        return size > 1 ? size * LOOPS : size;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so new data
        // replaces the old images.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Maps the looped position to a real banner. This runs only with at least one banner,
        // since getCount is 0 otherwise.
        final int index = position % banners.size();
        final Series series = banners.get(index);
        NetworkImageView image = new NetworkImageView(context);
        image.setScaleType(singleLayout ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
        // A series without a cover name at its index gets an empty name rather than an index
        // error.
        String cover = index < covers.size() ? covers.get(index) : "";
        // setData must have set a non-null channel before the pager builds pages.
        ImageUtils.setupNetworkImage(image, ImageUtils.getChannelImagePath(channel.name, channelPath, series.name, cover), -1);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing when no listener was given.
                if (listener != null) listener.onSeriesClicked(channel, series, false, mode);
            }
        });
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
