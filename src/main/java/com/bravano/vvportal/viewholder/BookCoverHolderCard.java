/*
 * Card-style holder that passes every argument straight to BannerNormalViewHolder and adds only
 * two fixed boolean flags.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class BookCoverHolderCard extends BannerNormalViewHolder {
    public BookCoverHolderCard(View itemView, Activity activity, LayoutDimens config, ProgressListener itemListener, ViewerActionListener actionListener, NoteListener noteListener, DownloadListener listener, int sectionIndex) {
        // The literals false, then true, go between the download listener and sectionIndex;
        // BannerNormalViewHolder decides what they switch.
        super(itemView, activity, config, itemListener, actionListener, noteListener, listener, false, true, sectionIndex);
    }
}
