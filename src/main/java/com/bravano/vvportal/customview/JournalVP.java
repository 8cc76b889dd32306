package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of journal pages. Dragging on past the last page asks the callback to open the
 * journal's cover series.
 */
public class JournalVP extends ViewPager {

    public interface Callback {
        void onOpenCover();
    }

    // kept by the holder: the selected page and the page count
    public int currentIndex;
    /**
     * With pageCount 0 the cover never opens.
     */
    public int pageCount;

    private Callback callback;
    private float downX;

    public JournalVP(Context context) {
        this(context, null);
    }

    public JournalVP(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            // Only the horizontal distance from down to up counts; e.g. on a 720 px wide pager the
            // drag must exceed 180 px.
            case MotionEvent.ACTION_UP:
                // a left drag of a quarter page on the last page opens the cover
                if (callback != null && pageCount > 0 && currentIndex == pageCount - 1
                        && downX - ev.getX() > getWidth() / 4f) {
                    // The pager still gets this event afterwards, so it settles its page as for
                    // any swipe.
                    callback.onOpenCover();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
