/*
 * Lists the books inside one package, every row sized with the same item width and height. The
 * constructor keeps the book list, sizes, package info and callback. onCreateViewHolder hands
 * these to each new holder, and onBindViewHolder gives it only its position and book.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewholder.PackageContentViewHolder;

import java.util.ArrayList;

public class PackageBookAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private final LayoutInflater inflater;
    private final float itemHeight;
    private final float itemWidth;
    /**
     * The caller's list is kept, not copied; a null list becomes empty so the count is 0.
     */
    private ArrayList<BookItem> books;
    /**
     * Shared by every row and passed to holders at creation, not per bind.
     */
    private final Series packageInfo;
    private ViewerActionListener callback;

    public PackageBookAdapter(Activity activity, ArrayList<BookItem> o, float itemWidth, float itemHeight, Series packageInfo, ViewerActionListener listener) {
        this.activity = activity;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.packageInfo = packageInfo;
        this.callback = listener;

        inflater = LayoutInflater.from(activity);
        if (o == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = o;
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PackageContentViewHolder) holder, position);
    }

    public void bindItem(PackageContentViewHolder holder, int i) {
        holder.bind(i, books.get(i));
    }

    public PackageContentViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_package_content_book, parent, false);
        // The holder constructor takes height before width, the reverse of this adapter's
        // constructor.
        return new PackageContentViewHolder(view, activity, itemHeight, itemWidth, packageInfo, callback);
    }
}
