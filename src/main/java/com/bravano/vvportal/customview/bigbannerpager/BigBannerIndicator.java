/*
 * Draws one dot per distinct banner of a BigBannerAdapter and fills the selected one with a second
 * colour. The adapter must be set and refresh called before any dot shows, because the count is
 * read only in refresh. setSelectedPosition maps an endless pager position to a dot, and measuring
 * and drawing use the same step of four radii per dot.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.touchv.aj37cv1.R;

/**
 * A row of dots, one a banner, with the selected banner's dot filled.
 */
public class BigBannerIndicator extends View {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    private BigBannerAdapter adapter;
    private int count;
    private int selected;

    public BigBannerIndicator(Context context) {
        this(context, null);
    }

    public BigBannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen.indicator_radius);
        dotPaint.setColor(getResources().getColor(R.color.indicator_dot));
        selectedPaint.setColor(getResources().getColor(R.color.indicator_dot_selected));
    }

    public void setViewPagerAdapter(BigBannerAdapter adapter) {
        this.adapter = adapter;
    }

    /** Re-reads the banner count from the adapter. */
    public void refresh() {
        // With no adapter the count is 0, and the view measures to its padding plus one dot's
        // height.
        count = adapter == null ? 0 : adapter.getRealCount();
        requestLayout();
        invalidate();
    }

    /** Takes a pager position; the dot is that position modulo the banner count. */
    public void setSelectedPosition(int position) {
        // For example, 3 banners and pager position 301 select dot 1; with no banners dot 0 is
        // kept.
        selected = count > 0 ? position % count : 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired width is one step of four radii per dot; resolveSize lets the parent's limit
        // win.
        int width = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // dots two diameters apart, centred in the view
        float step = radius * 4;
        // Centre of the first dot, half a step into a centred row: radius 5 and 3 dots in 100 px
        // give step 20 and centres at 30, 50 and 70.
        float x = (getWidth() - step * count) / 2f + step / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == selected ? selectedPaint : dotPaint);
        }
    }
}
