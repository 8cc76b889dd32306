package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The vertical list of one journal page. While it can still scroll in the direction of the drag
 * it keeps its parents (the journal pager and the pull-to-refresh list) from taking the touch.
 */
public class JournalInnerView extends RecyclerView {
    private float lastX;
    private float lastY;

    public JournalInnerView(Context context) {
        this(context, null);
    }

    public JournalInnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The deltas are measured from the previous move, not from the down point, so each
                // move is judged by its own direction.
                float dx = ev.getX() - lastX;
                float dy = ev.getY() - lastY;
                lastX = ev.getX();
                lastY = ev.getY();
                // a mostly vertical drag the list can follow stays with the list; a finger moving
                // down scrolls it towards its top
                if (Math.abs(dy) > Math.abs(dx) && canScrollVertically(dy > 0 ? -1 : 1)) {
                    // The request holds for the rest of the gesture; the parents can take the
                    // touch again only from the next down.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // The list itself always gets the event, whether or not the parents were held off.
        return super.dispatchTouchEvent(ev);
    }
}
