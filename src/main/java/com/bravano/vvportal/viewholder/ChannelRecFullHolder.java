/*
 * Builds a ChannelRecHolder with matchHeight forced to true, so the row height follows the first
 * item and the other slots use right-hand sizes.
 */
package com.bravano.vvportal.viewholder;

import android.view.View;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;

public class ChannelRecFullHolder extends ChannelRecHolder {
    public ChannelRecFullHolder(View v, boolean showMore, LayoutDimens size, ViewerActionListener act, int index) {
        super(v, showMore, size, act, true, index);
    }
}
