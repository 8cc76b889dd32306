/*
 * Creates a BannerNormalViewHolder with compact fixed to true and the alternate list off, so rows
 * page the series list.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class BannerNormalSmallViewHolder extends BannerNormalViewHolder {
    public BannerNormalSmallViewHolder(View itemView, Activity context, LayoutDimens config, ProgressListener pageListener, ViewerActionListener clickListener, NoteListener eventListener, DownloadListener dataListener, int mode) {
        // With these flags the parent uses normalSpanCount for item width, channelBottomSize for
        // item height and normalDividerReverse for the right margin.
        super(itemView, context, config, pageListener, clickListener, eventListener, dataListener, true, false, mode);
    }
}
