/*
 * Banner card row that reuses BannerListHolder unchanged and fixes its layout as a single-row
 * landscape pager.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class BannerCardHolder extends BannerListHolder {
    public BannerCardHolder(View itemView, Activity activity, boolean isTitlePersistent, boolean showIndicator, LayoutDimens config, ProgressListener itemListener, ViewerActionListener listener) {
        // The two literals become isMultiRow=false and isLandscape=true, so itemWidth comes from
        // config.bigImgSpanCount, and isTitlePersistent becomes showTitle.
        super(itemView, activity, isTitlePersistent, false, true, showIndicator, config, itemListener, listener);
    }
}
