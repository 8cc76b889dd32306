/*
 * Wraps a RecyclerView in a FrameLayout above a header text and shows pull gestures by moving the
 * list with translationY. onInterceptTouchEvent takes over a gesture once the finger passes the
 * touch slop in a direction the list cannot scroll. onTouchEvent then moves the list through
 * moveTo and, on release, chooses between refresh, load more and springing back. moveTo keeps
 * offset, the header text and the listener's progress in step, and refreshing blocks new pulls
 * until finishRefresh.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.customview.pullrefreshlayout.listener.OnRefreshListener;

/**
 * A RecyclerView that can be pulled down at its top to refresh, or up at its end to load more.
 * The list follows the finger at half its speed; letting go past the trigger distance calls the
 * listener, and a refresh keeps its header shown until finishRefresh.
 */
public class PullRefreshRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final TextView headerView;
    private final int touchSlop;
    private final int triggerDistance;

    private OnRefreshListener listener;
    private boolean interceptEnabled = true;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float lastY;
    // list offset: positive when pulled down, negative when pulled up
    private float offset;

    public PullRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = getResources().getDimensionPixelSize(R.dimen.ui2_pull_trigger);

        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(getResources().getColor(R.color.text_channel_subtitle));
        headerView.setVisibility(INVISIBLE);
        // Added before the list, so it is drawn beneath it and shows only where the list has moved
        // down. Its height is the trigger distance, the space a refresh holds open.
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, triggerDistance, Gravity.TOP));

        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The list inside. */
    public View getRefreshView() {
        return recyclerView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Whether pulls are taken from the list at all. */
    public void setPTRRecyclerViewIntercept(boolean intercept) {
        this.interceptEnabled = intercept;
    }

    /** Ends a refresh: the list slides back to its place. */
    public void finishRefresh() {
        refreshing = false;
        moveTo(0, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or while pulls are disabled, every touch goes to the list unchanged.
        if (!interceptEnabled || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // down at the top, or up at the end of the list
                if ((dy > touchSlop && !recyclerView.canScrollVertically(-1))
                        || (dy < -touchSlop && !recyclerView.canScrollVertically(1))) {
                    dragging = true;
                    // Restarting lastY here keeps the slop distance already moved out of the
                    // offset.
                    lastY = ev.getY();
                }
                break;
        }
        // Returning true takes the rest of the gesture from the list and sends it to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The list moves half the finger's distance: a finger moved 40 px down adds 20 to
                // offset.
                moveTo(offset + (ev.getY() - lastY) / 2f, false);
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A cancelled gesture only springs back; refresh and load more need a real lift of
                // the finger.
                release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private void release(boolean letGo) {
        if (letGo && offset >= triggerDistance) {
            // refreshing is set before moveTo so the header keeps the refreshing text instead of
            // the release prompt.
            refreshing = true;
            headerView.setText(R.string.ui2_pull_refreshing);
            moveTo(triggerDistance, true);
            if (listener != null) listener.onPullRefresh();
        } else {
            // With a trigger of 100, an offset of -100 or lower loads more, and the listener is
            // called after the list is sent back.
            boolean loadMore = letGo && offset <= -triggerDistance;
            moveTo(0, true);
            if (loadMore && listener != null) listener.onPullLoadMore();
        }
    }

    private void moveTo(float to, boolean animate) {
        // offset takes the target at once, even while the animation is still running.
        offset = to;
        headerView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        if (offset > 0 && !refreshing) {
            headerView.setText(offset >= triggerDistance ? R.string.ui2_pull_release : R.string.ui2_pull_down);
        }
        if (animate) {
            recyclerView.animate().translationY(to).setDuration(200).start();
        } else {
            recyclerView.setTranslationY(to);
        }
        // Progress is a share of the trigger distance: offset 60 with a trigger of 120 gives 0.5,
        // and pulls up also report positive values.
        if (listener != null) listener.onPullProgress(Math.abs(to) / triggerDistance);
    }
}
