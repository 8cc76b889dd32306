/*
 * A BannerListHolder whose fourth and fifth constructor flags are both fixed to true; all other
 * arguments are forwarded in order.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class FullWidthHolder extends BannerListHolder {
    public FullWidthHolder(View itemView, Activity context, boolean isLandscape, boolean isFavorite, LayoutDimens config, ProgressListener pageListener, ViewerActionListener clickListener) {
        // Differs from PartialWidthHolder only in the fifth argument, which is true here.
        super(itemView, context, isLandscape, true, true, isFavorite, config, pageListener, clickListener);
    }
}
