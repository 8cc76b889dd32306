/*
 * A BannerListHolder with its fourth constructor flag fixed to true and its fifth to false; all
 * other arguments are forwarded in order.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class PartialWidthHolder extends BannerListHolder {
    public PartialWidthHolder(View itemView, Activity context, boolean isLandscape, boolean isFavorite, LayoutDimens config, ProgressListener pageListener, ViewerActionListener clickListener) {
        // Same as FullWidthHolder except that the fifth argument is false.
        super(itemView, context, isLandscape, true, false, isFavorite, config, pageListener, clickListener);
    }
}
