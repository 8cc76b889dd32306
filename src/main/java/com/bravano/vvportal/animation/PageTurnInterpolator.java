/*
 * Fast-then-slow curve: output climbs steeply to about 0.9 by input 0.17, then rises linearly to 1
 * at input 1.
 */
package com.bravano.vvportal.animation;

import android.view.animation.Interpolator;

public class PageTurnInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        if (input <= 0.17) {
            return 5.2941175F * input;
        }
        return (0.12F * input) + 0.88F;
    }
}
