package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.state.BookState;

/**
 * Keeps the zoom of the page shown: its scale (1 to the book's largest) and how far the scaled
 * page is moved, from the gestures it is handed. The page views follow through the listener;
 * the zoom ends when the page is back at its own size.
 */
public class ZoomFragment extends BaseFragment {
    private ZoomFragmentListener listener;
    private BookState bookState;
    private RelativeLayout pageLayout;
    private int page;
    private float scale = 1;
    private float translateX;
    private float translateY;

    public interface ZoomFragmentListener {
        // The page is scaled from its top-left corner and then moved by translateX, translateY.
        void onScale(float scale, float translateX, float translateY);

        void onMove(float translateX, float translateY);

        void onPageZoom(int page, int delta, int direction);

        void onZoomEnd();

        void onPageJump(int page);
    }

    public static ZoomFragment newInstance() {
        return new ZoomFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        bookState = ((BookActivity) getActivity()).bookState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public void setListener(ZoomFragmentListener listener) {
        this.listener = listener;
    }

    public void showPageLayout(RelativeLayout pageLayout) {
        this.pageLayout = pageLayout;
    }

    public void setPage(int page) {
        // Only a change of page resets the zoom. Unlike clearZoom, the listener is not told.
        if (this.page != page) {
            this.page = page;
            reset();
        }
    }

    public void reset() {
        scale = 1;
        translateX = 0;
        translateY = 0;
    }

    // Puts the page views back to their own size.
    public void clearZoom() {
        reset();
        if (listener != null) {
            listener.onScale(scale, translateX, translateY);
        }
    }

    // Taps go to nothing while zoomed.
    public boolean onTapAt(float x, float y) {
        return false;
    }

    public void onScroll(float dx, float dy) {
        moveBy(dx, dy);
    }

    public void onDrag(float dx, float dy) {
        moveBy(dx, dy);
    }

    /**
     * Nothing to do; the scale is followed through onScale.
     */
    public void onScaleBegin(float prevDistance, float nowDistance) {
    }

    public void onScale(float factor, float focusX, float focusY) {
        // The factor is relative to the last call, so it is multiplied into the scale.
        scaleTo(scale * factor, focusX, focusY);
    }

    public void onScaleEnd() {
        endIfUnzoomed();
    }

    public void onGestureEnd() {
        endIfUnzoomed();
    }

    // A double tap zooms in to twice the size around the tap, or back out.
    public void onDoubleTap(float x, float y) {
        // 1.01 counts a scale that is only about 1 as not zoomed.
        if (scale > 1.01f) {
            clearZoom();
            endIfUnzoomed();
        } else {
            scaleTo(2, x, y);
        }
    }

    private float maxScale() {
        return bookState != null ? Math.max(bookState.maxZoomScale, 1) : 1;
    }

    private void scaleTo(float target, float focusX, float focusY) {
        // The scale is kept between 1 and the book's largest.
        float next = Math.max(1, Math.min(target, maxScale()));
        // The point under the focus stays where it is.
        translateX = focusX - (focusX - translateX) * next / scale;
        translateY = focusY - (focusY - translateY) * next / scale;
        scale = next;
        clampTranslation();
        if (listener != null) {
            listener.onScale(scale, translateX, translateY);
        }
    }

    private void moveBy(float dx, float dy) {
        // dx is a distance scrolled, so the page moves the other way.
        translateX -= dx;
        translateY -= dy;
        clampTranslation();
        if (listener != null) {
            listener.onMove(translateX, translateY);
        }
    }

    // The scaled page keeps covering the page layout.
    private void clampTranslation() {
        float width = pageLayout != null ? pageLayout.getWidth() : 0;
        float height = pageLayout != null ? pageLayout.getHeight() : 0;
        // The move stays between size * (1 - scale) and 0: at scale 2 with width 1000, from -1000
        // to 0. Before the layout is set or laid out, the size is 0 and the page is held at 0.
        translateX = Math.max(width - width * scale, Math.min(translateX, 0));
        translateY = Math.max(height - height * scale, Math.min(translateY, 0));
    }

    private void endIfUnzoomed() {
        // Sent only while the book is marked zooming; the flag is not cleared here.
        if (scale <= 1.01f && listener != null && bookState != null && bookState.zooming) {
            listener.onZoomEnd();
        }
    }
}
