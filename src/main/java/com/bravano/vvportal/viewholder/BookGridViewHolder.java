/*
 * Grid row holder that is BigBannerHolder with its boolean option fixed to false; every other
 * argument is forwarded unchanged and all behaviour comes from the base class.
 */
package com.bravano.vvportal.viewholder;

import android.content.Context;
import android.view.View;

import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class BookGridViewHolder extends BigBannerHolder {

    public BookGridViewHolder(View itemView, Context context, LayoutDimens config, ProgressListener progressListener, ViewerActionListener listener, int dp8) {
        super(itemView, context, config, progressListener, listener, false, dp8);
    }
}
