/*
 * Shows one child catalog entry as a clickable text row, drawn in bold with a highlight color when
 * the entry is marked selected. bind stores the position, the entry and a root flag, and a click
 * on the whole row hands those three values to the listener.
 */
package com.bravano.vvportal.viewholder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.CatalogItem;

public class CategoryChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnChildClickListener {
        void onChildClicked(int position, boolean isRoot, CatalogItem category);
    }
    
    private final OnChildClickListener  listener;
    private final TextView              nameView;

    /**
     * Position, root flag and entry are set by bind and read back in onClick, so a click reports
     * whatever was bound last.
     */
    private int                         position;
    private boolean                     isRoot;
    private CatalogItem                 category;

    public CategoryChildViewHolder(View rootView, OnChildClickListener listener) {
        super(rootView);
        this.listener = listener;
        nameView = (TextView) rootView.findViewById(R.id.tv_category_child_item);
        rootView.setOnClickListener(this);
    }

    public void bind(int position, CatalogItem category) {
        this.position = position;
        // An id of -1 marks the root entry; any other id is a normal child.
        isRoot = (category.id == -1);
        this.category = category;
        nameView.setText(category.code);
        if (category.selected) {
            nameView.setTextColor(VVPApplication.instance.getResources().getColor(R.color.text_child_category_img_name_high_light));
            nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            nameView.setTextColor(VVPApplication.instance.getResources().getColor(R.color.text_child_category_img_name));
            nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onChildClicked(position, isRoot, category);
    }
}
