/*
 * Lists the entries of one Catalog's list field, one CategoryChildViewHolder per entry, and gives
 * each holder the child click listener.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.viewholder.CategoryChildViewHolder;

public class CategoryChildAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final Catalog category;
    private CategoryChildViewHolder.OnChildClickListener listener;

    public CategoryChildAdapter(Context context, Catalog category, CategoryChildViewHolder.OnChildClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.category = category;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Reads the catalog list on every call, so that list must be non-null; changes to it show
        // after a notify call.
        return category.list.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CategoryChildViewHolder) holder, position);
    }

    /**
     * Gives the holder its position along with the entry; public, so other code can bind this
     * holder type the same way.
     */
    public void bindHolder(CategoryChildViewHolder holder, int position) {
        holder.bind(position, category.list.get(position));
    }

    /**
     * Inflated without attaching to the parent, because RecyclerView attaches the view itself.
     */
    public CategoryChildViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_category_child, parent, false);
        return new CategoryChildViewHolder(v, listener);
    }
}
