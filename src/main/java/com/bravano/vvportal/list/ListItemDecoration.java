/*
 * Reserves a strip of size pixels before every item but the first, on the left in a horizontal
 * list and on top in a vertical one. onDraw paints that strip beneath the items, and both methods
 * skip the same positions, so paint lands only in reserved space.
 */
package com.bravano.vvportal.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A gap of a dimen's size between the items of a linear list, filled with a colour (0 leaves it
 * clear).
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int size;
    private final Paint paint = new Paint();

    public ListItemDecoration(Context context, int orientation, int sizeId, int color) {
        this.orientation = orientation;
        // The dimen is converted to whole pixels once, when the decoration is built.
        this.size = context.getResources().getDimensionPixelSize(sizeId);
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // nothing before the first item
        if (parent.getChildAdapterPosition(view) <= 0) {
            // A position of -1, for a view no longer in the adapter, is treated like the first
            // item and gets no gap.
            outRect.setEmpty();
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(size, 0, 0, 0);
        } else {
            outRect.set(0, size, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (paint.getColor() == 0) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) <= 0) continue;
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // The strip ends at the child's leading edge: with size 8 and a child left of 100,
                // it spans 92 to 100.
                c.drawRect(child.getLeft() - size, child.getTop(), child.getLeft(), child.getBottom(), paint);
            } else {
                c.drawRect(child.getLeft(), child.getTop() - size, child.getRight(), child.getTop(), paint);
            }
        }
    }
}
