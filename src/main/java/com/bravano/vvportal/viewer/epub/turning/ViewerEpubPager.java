/*
 * A ViewPager that can be frozen through the shared EpubBookState. While the state's touchLocked
 * flag is set, every touch event is consumed before it reaches the pager. IllegalArgumentException
 * thrown by ViewPager's own touch handling is caught and printed instead of propagating.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.epub.state.EpubBookState;

public class ViewerEpubPager extends ViewPager {

    private EpubBookState bookState;

    public ViewerEpubPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (null != bookState) {
            // Because of the short-circuit, super is not called while locked. The pager never sees
            // the gesture, yet the event still reports as handled.
            return bookState.touchLocked || super.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean result = false;

        try {
            // On an IllegalArgumentException, result stays false, so the event counts as not
            // intercepted.
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Until this is called, touch locking has no effect.
     */
    public void setBookState(EpubBookState bookState) {
        this.bookState = bookState;
    }
}
