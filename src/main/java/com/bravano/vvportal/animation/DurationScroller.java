/*
 * A Scroller that makes both startScroll overloads run for the public duration field instead of
 * any time the caller passes, so the owner of this scroller sets one scroll length in one place;
 * every other override only hands its arguments straight to Scroller.
 */
package com.bravano.vvportal.animation;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    /**
     * Milliseconds used by every startScroll; it is read at each call, so a change applies from
     * the next scroll onward, not to one already running.
     */
    public int duration = 400;

    public DurationScroller(Context context) {
        super(context);
    }

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void abortAnimation() {
        super.abortAnimation();
    }

    @Override
    public boolean computeScrollOffset() {
        return super.computeScrollOffset();
    }

    @Override
    public void extendDuration(int extend) {
        super.extendDuration(extend);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public float getCurrVelocity() {
        return super.getCurrVelocity();
    }

    @Override
    public void setFinalX(int newX) {
        super.setFinalX(newX);
    }

    @Override
    public void setFinalY(int newY) {
        super.setFinalY(newY);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is discarded, so a request for 1000 ms still runs 400 ms unless
        // the field was changed.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public int timePassed() {
        return super.timePassed();
    }
}
