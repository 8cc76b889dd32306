/*
 * Shows a BookItem list as small-image cells built by BookItemHolder2, using fixed display flags
 * and the given column count. It keeps one allFree flag, true only when every item's downloadState
 * passes AppStateChecks.isTypeTwoToFour. The flag is recomputed whenever the list is replaced or
 * extended, and it is passed to each bound cell.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.viewholder.BookItemHolder2;

import java.util.ArrayList;

public class SmallImgAdapter extends RecyclerView.Adapter {

    private ArrayList<BookItem> items;
    private final LayoutDimens imageOptions;
    private final ViewerActionListener itemListener;

    private final LayoutInflater inflater;

    /**
     * Display flags passed to every holder: cover, badge and progress off, label on. Nothing in
     * this class changes them after construction.
     */
    private final boolean showCover;
    private final boolean showBadge;
    private boolean showProgress;
    private boolean showLabel;

    private int columnCount;

    private Activity activity;

    /**
     * True for an empty list, since no item can fail the check.
     */
    private boolean allFree;

    public SmallImgAdapter(Activity activity, ArrayList<BookItem> items, LayoutDimens imageOptions,
                           int columnCount, ViewerActionListener itemListener) {

        this.columnCount = columnCount;
        this.activity = activity;
        this.imageOptions = imageOptions;
        this.showLabel = true;
        this.showBadge = false;
        this.showProgress = false;
        this.showCover = false;
        this.itemListener = itemListener;

        inflater = LayoutInflater.from(activity);
        allFree = true;

        // A null list becomes an empty one. Otherwise the caller's list is used directly, so
        // setItems, appendItems and clearItems also change that list.
        if (items != null)
            this.items = items;
        else
            this.items = new ArrayList<>();

        updateAllFree();
    }

    private void updateAllFree() {
        allFree = true;

        for (BookItem item : items) {
            // Stops at the first item that fails the check.
            if (!AppStateChecks.isTypeTwoToFour(item.downloadState)) {
                allFree = false;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookItemHolder2) holder, position);
    }


    public void bindItem(BookItemHolder2 holder, int position) {
        // The last argument is always null here.
        holder.bindData(position, items.get(position), allFree, null);
    }

    public void setItems(ArrayList<BookItem> items) {
        // When the caller passes back the list from getItems, it is copied first; otherwise
        // clearing this.items would empty the source before it is added back.
        if (items == this.items) items = new ArrayList<>(items);
        this.items.clear();

        // A null or empty argument leaves the adapter empty.
        if (items != null && !items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        }

        updateAllFree();

        notifyDataSetChanged();
    }

    public void appendItems(ArrayList<BookItem> items) {
        // A null or empty argument is ignored, with no refresh.
        if (items == null || items.isEmpty()) return;

        this.items.addAll(items);

        // Appending can only turn allFree from true to false, but the flag is recomputed over the
        // whole list.
        updateAllFree();

        notifyDataSetChanged();
    }

    public BookItemHolder2 createItemHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_small_img, parent, false);
        // The holder gets the item count at creation time, so holders created before an append
        // keep the older count.
        return new BookItemHolder2(v, activity, showCover, showBadge, showProgress, showLabel, columnCount, imageOptions, itemListener, items.size());
    }

    public ArrayList<BookItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
        // Set directly, matching what updateAllFree gives for an empty list.
        allFree = true;
        notifyDataSetChanged();
    }
}
