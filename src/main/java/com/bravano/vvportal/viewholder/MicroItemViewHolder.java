/*
 * A grid tile showing one Series icon and title. The icon is a square whose side is picked from
 * the channel level. The size is rewritten only when the level differs from the one applied last.
 * Clicks report the channel and series from the latest bind, together with the position given at
 * construction.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.TextViewUtil;

public class MicroItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView title;
    private NetworkImageView image;

    private final ViewerActionListener listener;
    private Channel section;
    private Series item;
    /**
     * Level whose icon size was last applied; -1 means no size has been set yet.
     */
    private int boundType = -1;
    private int position;

    /**
     * The position is fixed here; the position argument to bindData is not stored.
     */
    public MicroItemViewHolder(View itemView, ViewerActionListener listener, int position) {
        super(itemView);
        this.position = position;
        this.listener = listener;
        bindViews(itemView);
    }

    private void bindViews(View base) {
        image = (NetworkImageView) base.findViewById(R.id.iv_micro_item);
        title = (TextView) base.findViewById(R.id.tv_micro_item);
        base.setOnClickListener(this);
    }

    public void bindData(int position, Channel section, Series item, String channelPath, LayoutDimens config) {
        this.section = section;
        this.item = item;

        // On the first bind or when the level changes, the size is recomputed; rebinding at the
        // same level skips the layout-params write.
        if (boundType == -1 || boundType != section.level) {
            boundType = section.level;
            int width;
            // Level 2 uses microIconSizeBig4, level 3 uses microIconSizeBig5, and any other level
            // uses microIconSizeSmall5.
            switch (section.level) {
                case 2:
                    width = config.microIconSizeBig4;
                    break;
                case 3:
                    width = config.microIconSizeBig5;
                    break;
                default:
                    width = config.microIconSizeSmall5;
                    break;
            }

            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = width;
            params.height = width;
        }

        TextViewUtil.setDisplayText(title, item);

        // The icon URL is built from the channel name, the channel identifier, the series name and
        // channelPath.
        String iconLink = ImageUtils.getChannelImagePath(section.name,
                section.channelIdentifier, item.name, channelPath);

        ImageUtils.setupNetworkImage(image, iconLink, -1);
    }

    @Override
    public void onClick(View v) {
        // section and item come from the latest bindData, so a click before any bind passes nulls.
        listener.onSeriesClicked(section, item, false, position);
    }
}
