/*
 * Creates a ChannelRecHolder with its fifth constructor argument fixed to false and passes the
 * other arguments through unchanged.
 */
package com.bravano.vvportal.viewholder;

import android.view.View;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class ChannelBannerHolder extends ChannelRecHolder {

    public ChannelBannerHolder(View itemView, boolean isTabPosition, LayoutDimens config, ViewerActionListener clickViewListener, int mode) {
        super(itemView, isTabPosition, config, clickViewListener, false, mode);
    }

}
