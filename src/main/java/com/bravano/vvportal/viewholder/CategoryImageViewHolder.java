/*
 * Displays a catalog as a cover image with a name line and a count, sized from the shared layout
 * dimensions. The constructor finds the views and fixes the cover size once. bind then loads the
 * image and texts for the current catalog and remembers it with its parent channel. Only the cover
 * is clickable, and a tap reports the stored channel and catalog to the listener.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;

public class CategoryImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final LayoutDimens  displayConfig;
    private final NoteListener  listener;

    private NetworkImageView    coverView;
    private TextView            nameView;
    private TextView            countView;

    /**
     * parent and category are set only by bind, so a click before the first bind passes nulls to
     * the listener.
     */
    private Channel             parent;
    private Catalog             category;

    public CategoryImageViewHolder(View rootView, LayoutDimens displayConfig, NoteListener listener) {
        super(rootView);
        this.displayConfig = displayConfig;
        this.listener = listener;
        bindViews(rootView);
        setupView();
    }

    private void bindViews(View rootView) {
        coverView = (NetworkImageView) rootView.findViewById(R.id.iv_category_img);
        nameView = (TextView) rootView.findViewById(R.id.tv_category_img_name);
        countView = (TextView) rootView.findViewById(R.id.tv_category_img_count);
    }

    /**
     * The cover's layout params are changed in place at construction, so every catalog bound later
     * keeps the banner width and height taken from displayConfig.
     */
    private void setupView() {
        coverView.setOnClickListener(this);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = displayConfig.smallBannerWidth;
        lp.height = displayConfig.smallBannerHeight;
    }

    public void bind(int position, Catalog category, Channel parent) {
        this.category = category;
        this.parent = parent;
        String imagePath = ImageUtils.getCategoryImagePath(category.name, category.code, category.url, category.id);
        ImageUtils.setupNetworkImage(coverView, imagePath, -1);
        nameView.setText(category.icon);
        countView.setText(String.valueOf(category.index));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onNoteCatalogSelected(parent, category);
    }
}
