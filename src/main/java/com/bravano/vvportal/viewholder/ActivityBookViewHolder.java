/*
 * Row holder that reuses BannerNormalViewHolder as it is. It forwards every constructor argument
 * and fixes the base class's two boolean options to false, so all binding and click handling come
 * from the base class.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class ActivityBookViewHolder extends BannerNormalViewHolder {

    public ActivityBookViewHolder(View itemView, Activity activity, LayoutDimens config, ProgressListener progressListener, ViewerActionListener listener, NoteListener noteListener, DownloadListener downloadListener, int dp8) {
        super(itemView, activity, config, progressListener, listener, noteListener, downloadListener, false ,false,dp8);
    }
}
