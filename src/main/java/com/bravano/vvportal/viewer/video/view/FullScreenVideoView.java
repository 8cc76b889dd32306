/*
 * Plays video as a VideoView does and reports confirmed single taps to an optional listener set
 * through setFSVVGestureListener; onTouchEvent feeds each event to the gesture detector first.
 */
package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * The video view of the PDF links' players: a VideoView that also reports single taps.
 */
public class FullScreenVideoView extends VideoView {
    private final GestureDetector gestureDetector;
    private FSVVGestureListener gestureListener;

    public interface FSVVGestureListener {
        void onSingleTap();
    }

    public FullScreenVideoView(Context context) {
        this(context, null);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event makes the detector report it consumed, so the view keeps
                // getting the rest of the gesture and a tap can be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // With no listener set, the tap is still consumed.
                if (gestureListener != null) {
                    gestureListener.onSingleTap();
                }
                return true;
            }
        });
    }

    public void setFSVVGestureListener(FSVVGestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent sees an event only when the detector did not consume it.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
