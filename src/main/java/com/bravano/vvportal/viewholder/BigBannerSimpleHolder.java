/*
 * Fixes singleLayout to true in BigBannerHolder, so these banner rows always use the left-inset
 * pager heights; the other constructor arguments, including mode, pass through unchanged.
 */
package com.bravano.vvportal.viewholder;

import android.content.Context;
import android.view.View;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class BigBannerSimpleHolder extends BigBannerHolder {

    public BigBannerSimpleHolder(View itemView,
                                 Context context,
                                 LayoutDimens config,
                                 ProgressListener listener,
                                 ViewerActionListener dataListener, int mode) {
        super(itemView, context, config, listener, dataListener, true, mode);
    }
}
