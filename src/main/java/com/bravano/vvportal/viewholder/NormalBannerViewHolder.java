/*
 * A single banner-image tile. Its size is chosen once in the constructor from the device type.
 * bindData loads the image using a path built from the channel name, the imageSource given at
 * construction, the series name and channelPath. Taps on the image report the channel, the series
 * and the construction-time position.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

public class NormalBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private NetworkImageView image;

    private final ViewerActionListener listener;
    private final LayoutDimens config;
    private final String imageSource;
    private final boolean isTablet;
    private final boolean useLarge;

    private Channel section;
    private Series item;

    /**
     * Fixed at construction; the position argument of bindData is not stored.
     */
    private final int position;

    public NormalBannerViewHolder(View itemView, String imageSource, boolean isTablet, ViewerActionListener listener, LayoutDimens config, int position) {
        super(itemView);

        this.position = position;
        this.config = config;
        this.imageSource = imageSource;
        // Tablet state comes from DisplayUtil.isPad(); useLarge copies it and selects the banner
        // size in setupLayout.
        this.isTablet = DisplayUtil.isPad();
        this.useLarge = isTablet;
        this.listener = listener;

        bindViews(itemView);
        setupLayout();
    }

    private void bindViews(View base) {
        image = (NetworkImageView) base.findViewById(R.id.iv_normal_banner);
    }

    private void setupLayout() {
        // Only the image is a click target, not the whole item view.
        image.setOnClickListener(this);

        int imageWidth, imageHeight;

        // Pads use normalBannerWidth and normalBannerHeight, and other devices use the smallBanner
        // sizes.
        if (useLarge) {
            imageWidth = config.normalBannerWidth;
            imageHeight = config.normalBannerHeight;
        } else {
            imageWidth = config.smallBannerWidth;
            imageHeight = config.smallBannerHeight;
        }

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
    }

    public void bindData(int position, Channel section, Series item, String channelPath) {
        this.item = item;
        this.section = section;

        String iconLink = ImageUtils.getChannelImagePath(section.name,
                imageSource, item.name, channelPath);
        ImageUtils.setupNetworkImage(image, iconLink, -1);
    }

    @Override
    public void onClick(View v) {
        // section and item come from the latest bindData, so they are null before the first bind.
        listener.onSeriesClicked(section, item, false, position);
    }
}
