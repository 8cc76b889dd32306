package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.pdf.state.BookState;

/**
 * The PDF viewer's page pager. Pages are turned by the gesture layer above it; the pager itself
 * takes no touches while it is disabled or the book is zoomed.
 */
public class ViewerBookPager extends ViewPager {
    private BookState bookState;

    public ViewerBookPager(Context context) {
        super(context);
    }

    public ViewerBookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookState(BookState bookState) {
        this.bookState = bookState;
    }

    private boolean takesTouches() {
        // Without a BookState, only isEnabled decides.
        return isEnabled() && (bookState == null || !bookState.zooming);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the book is zoomed, both intercepting and handling return false, so a drag on a
        // zoomed page never turns it.
        return takesTouches() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return takesTouches() && super.onTouchEvent(ev);
    }
}
