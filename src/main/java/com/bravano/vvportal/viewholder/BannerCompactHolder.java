/*
 * Compact banner row that reuses BannerListHolder unchanged and fixes its layout as a single-row,
 * non-landscape pager.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class BannerCompactHolder extends BannerListHolder {

    public BannerCompactHolder(View itemView, Activity activity, boolean isTitlePersistent, boolean showIndicator, LayoutDimens config, ProgressListener itemListener, ViewerActionListener listener) {
        // The literals become isMultiRow=false and isLandscape=false, so itemWidth comes from
        // config.smallImgSpanCount and no padding or margin change applies; isTitlePersistent
        // becomes showTitle.
        super(itemView, activity, isTitlePersistent, false, false, showIndicator, config, itemListener, listener);
    }
}
