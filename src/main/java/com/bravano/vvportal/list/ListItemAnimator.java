package com.bravano.vvportal.list;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates rows being added, removed and moved, but redraws a changed row in place, so rows
 * updated while on screen (progress, counts, selection) do not flash.
 */
public class ListItemAnimator extends DefaultItemAnimator {
    public ListItemAnimator() {
        // Otherwise DefaultItemAnimator cross-fades a row on every notifyItemChanged.
        setSupportsChangeAnimations(false);
    }
}
