/*
 * Draws a download progress bar as two rectangles inside the padding: a full track first, then the
 * done part from the left edge, scaled by progress. setProgress and setProgressColor change state
 * and call invalidate, so onDraw repaints with the new values; the view does no measuring of its
 * own, so its size comes from its layout.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar under a shelf cover: the done part in the progress colour over a faint track.
 */
public class BookDownloadProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // percent done, 0 to 100
    private float progress;

    public BookDownloadProgressBar(Context context) {
        this(context, null);
    }

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33000000);
        progressPaint.setColor(0xFF2E7D32);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** Progress in percent; values outside 0 to 100 are clamped. */
    public void setProgress(float percent) {
        progress = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width inside the padding; at progress 40 on a 200 px inner width the done part ends 80
        // px right of the left padding, since 200 * 40 / 100 = 80.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float left = getPaddingLeft();
        canvas.drawRect(left, top, left + w, bottom, trackPaint);
        canvas.drawRect(left, top, left + w * progress / 100f, bottom, progressPaint);
    }
}
