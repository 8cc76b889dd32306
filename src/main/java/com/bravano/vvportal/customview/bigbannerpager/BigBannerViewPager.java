package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A banner pager that turns to the next page every few seconds while auto-scroll is on. A finger
 * on the pager holds it until it is lifted.
 */
public class BigBannerViewPager extends ViewPager {
    private static final long INTERVAL = 4000;

    private BigBannerAdapter bannerAdapter;
    private boolean autoScroll;
    private boolean touched;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (autoScroll && !touched && bannerAdapter != null && bannerAdapter.getRealCount() > 1) {
                // Moves one page on, wrapping to 0 after the last page.
                setCurrentItem((getCurrentItem() + 1) % bannerAdapter.getCount(), true);
            }
            // Rescheduled even when this turn was skipped, so the loop keeps running while
            // auto-scroll is on.
            schedule();
        }
    };

    public BigBannerViewPager(Context context) {
        this(context, null);
    }

    public BigBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The adapter whose banner count decides whether there is anything to scroll to. */
    public void setMyViewPagerAdapter(BigBannerAdapter adapter) {
        this.bannerAdapter = adapter;
    }

    public void startAutoScroll() {
        autoScroll = true;
        schedule();
    }

    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(turnPage);
    }

    private void schedule() {
        // Removing first leaves at most one pending turn, however often this is called.
        removeCallbacks(turnPage);
        if (autoScroll) postDelayed(turnPage, INTERVAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touched = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touched = false;
            // a full interval after the finger leaves
            schedule();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending turn is dropped, but autoScroll stays on. Nothing runs again until
        // startAutoScroll or the end of a touch.
        removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}
