/*
 * Holds a list row that has no content; binding it changes nothing.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View rootView) {
        super(rootView);
    }
    public void bindEmpty() {}
}
