/*
 * Renders a catalog section: a header with a title and an optional count, followed by a grid of
 * child entries built as rows of equal-width cells. bind stores the catalog and channel, fills the
 * header, then rebuilds the grid from scratch. Each click on the title, the count or a child cell
 * passes the throttle check first. It is then forwarded to the download listener with the
 * section's or the child's fields and an action value of 1 or 2.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.CatalogItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.util.TextViewUtil;

public class DiscoverCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final LayoutInflater    inflater;
    private final DownloadListener  listener;

    private LinearLayout            childContainer;
    private TextView                titleView;
    private TextView                countView;

    /**
     * categoryId and categoryName are copied from the catalog in bind; header clicks send them
     * together with fields of group.
     */
    private int                     categoryId;
    private String                  categoryName;
    private Channel                 info;
    private Catalog                 group;

    public DiscoverCategoryViewHolder(View rootView, LayoutInflater inflater, DownloadListener listener) {
        super(rootView);
        this.inflater = inflater;
        childContainer = (LinearLayout) rootView.findViewById(R.id.ll_discover_category_child);
        bindViews(rootView);
        countView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        this.listener = listener;
    }

    private void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.tv_discover_category_title);
        countView = (TextView) rootView.findViewById(R.id.tv_discover_category_count);
    }

    /**
     * A null child marks a padding cell in the last row: it is inflated but gets no text, tag or
     * click listener, so it never reaches onClick.
     */
    private void bindChild(View childView, CatalogItem child) {
        if (child != null) {
            childView.setOnClickListener(this);
            // The entry is stored under a keyed tag so onClick can recover which child a cell
            // stands for.
            childView.setTag(R.id.child_category_id, child);
            TextView name = (TextView) childView.findViewById(R.id.tv_discover_category_child_name);
            TextViewUtil.setTextIfValid(name, child.code);
            TextView count = (TextView) childView.findViewById(R.id.tv_discover_category_child_count);
            TextViewUtil.setTextIfValid(count, String.valueOf(child.depth));
        }
    }

    private void bindChildren(Catalog category) {
        int size = category.list.size();
        int perRow = DisplayUtil.isPad() ? 6 : 3;
        // The row count is size divided by perRow, rounded up. For example, 7 children on a phone
        // (3 per row) give 3 rows, and the last row holds one real cell and two empty ones.
        int rowCount = (size % perRow == 0) ? (size / perRow) : (size / perRow + 1);
        // Old rows are cleared first because a recycled holder still holds the grid from its
        // previous catalog.
        childContainer.removeAllViews();
        if (size != 0) {
            for (int i = 0; i < rowCount; i++) {
                LinearLayout subLayout = (LinearLayout) inflater.inflate(R.layout.layout_view_group_linear_layout, null);
                for (int j = 0; j < perRow; j++) {
                    int index = i * perRow + j;
                    CatalogItem child = (index < size) ? category.list.get(index) : null;
                    View childView = inflater.inflate(R.layout.item_discover_category_child, null);
                    // Each cell gets weight 1 and a fixed height from resources, so the cells in a
                    // row share its width equally.
                    subLayout.addView(childView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) VVPApplication.instance.getResources().getDimension(R.dimen.category_item_height), 1));
                    bindChild(childView, child);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                childContainer.addView(subLayout, layoutParams);
            }
        }
    }

    private void bindHeader(Catalog catalog) {
        TextViewUtil.setTextIfValid(titleView, categoryName);
        // A zero index hides the count view; any other value is shown as text.
        if (catalog.index == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(catalog.index));
        }
    }

    public void bind(Catalog catalog, Channel info) {
        this.info = info;
        group = catalog;
        categoryId = catalog.id;
        categoryName = catalog.icon;
        bindHeader(catalog);
        bindChildren(catalog);
    }

    @Override
    public void onClick(View v) {
        // Clicks rejected by the throttle check are dropped before the view id is examined.
        if (DisplayUtil.isActionThrottled()) return;
        int id = v.getId();
        if (id == R.id.tv_discover_category_count) {
            // The count and the title send the same section values and differ only in the fifth
            // argument: 1 for the count, 2 for the title.
            listener.onDownload(categoryId, "", group.parent, group.name, 1, categoryName, info);
        } else if (id == R.id.tv_discover_category_title) {
            listener.onDownload(categoryId, "", group.parent, group.name, 2, categoryName, info);
        } else {
            // Any other view reaching here is a child cell, whose entry comes from its tag; child
            // clicks always pass 1 as the fifth argument.
            CatalogItem item = (CatalogItem) v.getTag(R.id.child_category_id);
            listener.onDownload(item.id, "", item.level, item.url, 1, item.code, info);
        }
    }
}
