package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The touch layer over the PDF pages: it takes every touch and hands the gestures it makes out
 * to the listener. Taps and long presses are given in screen coordinates, as the page links
 * test them; double taps, scrolls and pinches in this view's coordinates.
 */
public class ViewerBookGestureDetectorView extends View {
    private GestureListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean scaled;
    private float focusX;
    private float focusY;

    public interface GestureListener {
        void onSwipePrevious();

        void onSwipeNext();

        // A tap no page link took.
        void onTap();

        void onTouchDown(MotionEvent event);

        // True when the tap hit a link.
        boolean onTapAt(float x, float y);

        // The distance scrolled since the last call.
        void onScroll(float dx, float dy);

        void onDoubleTap(float x, float y);

        void onScaleEnd();

        // The scale since the last call, around the focus.
        void onScale(float scale, float focusX, float focusY);

        void onScaleBegin(float prevDistance, float nowDistance);

        // How far the focus of a pinch moved since the last call.
        void onDrag(float dx, float dy);

        boolean onLongPressAt(float x, float y);

        // The fingers are lifted.
        void onGestureEnd();
    }

    public ViewerBookGestureDetectorView(Context context) {
        this(context, null);
    }

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector goes on to taps, scrolls and flings only when onDown returns
                // true.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!listener.onTapAt(e.getRawX(), e.getRawY())) {
                    listener.onTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The result is not used; a long press is not passed on as a tap.
                listener.onLongPressAt(e.getRawX(), e.getRawY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                listener.onScroll(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly sideways fling turns the page: to the right goes back.
                if (!scaled && Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX > 0) {
                        listener.onSwipePrevious();
                    } else {
                        listener.onSwipeNext();
                    }
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // This stays set until the next finger goes down, and blocks flings until then.
                scaled = true;
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                listener.onScaleBegin(detector.getPreviousSpan(), detector.getCurrentSpan());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                // The distance is the old focus minus the new, like a scroll distance. Example: a
                // focus moving from 100 to 130 gives -30, and ZoomFragment moves the page 30 to
                // the right.
                listener.onDrag(focusX - detector.getFocusX(), focusY - detector.getFocusY());
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                listener.onScaleEnd();
            }
        });
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every callback is reached only from here, so none runs without a listener.
        if (listener == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on each new touch, before the detectors see its events.
            scaled = false;
            listener.onTouchDown(event);
        }
        // The scale detector goes first, so isInProgress already reflects this event.
        scaleDetector.onTouchEvent(event);
        // While two fingers pinch, their moves are no scroll or fling.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Sent after the detectors, so the listener sees the final scale.
            listener.onGestureEnd();
        }
        // Every touch is kept, so views below this layer never get touches.
        return true;
    }
}
