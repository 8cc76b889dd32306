package com.bravano.vvportal.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gaps for a grid: every cell gets the column gap on its right (callers take the last one back
 * with a negative margin) and every row but the first the row gap above it. Each gap is a dimen
 * resource, or, when its resource id is -1, the pixel value given next to it.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int columnGap;
    private final int rowGap;

    public SpacingDecoration(Context context, int columnGapId, int columnGapPx, int rowGapId, int rowGapPx) {
        columnGap = columnGapId == -1 ? columnGapPx : context.getResources().getDimensionPixelSize(columnGapId);
        rowGap = rowGapId == -1 ? rowGapPx : context.getResources().getDimensionPixelSize(rowGapId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any other layout manager counts as one column.
        int spans = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
        // Each item counts as one span. With 3 spans, positions 0 to 2 get no top gap and 3 onward
        // get rowGap. NO_POSITION (-1) is treated as the first row.
        outRect.set(0, position >= spans ? rowGap : 0, columnGap, 0);
    }
}
