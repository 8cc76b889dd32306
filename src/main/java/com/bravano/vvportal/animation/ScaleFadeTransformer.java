package com.bravano.vvportal.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleFadeTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pagerWidth = view.getWidth();
        int pagerHeight = view.getHeight();

        // Pages beyond one width off-screen on either side are fully hidden.
        if (position < -1.0f) {
            // This page is way off-screen to the left.
            view.setAlpha(0.0f);
        } else if (position <= 1.0f) {
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(0.95f, 1.0f - Math.abs(position));
            float verMargin = pagerHeight * (1 - scaleFactor) / 2;
            float horMargin = pagerWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                // Shifts the shrunken page toward the centre to close the gap left by scaling,
                // partly offset by half the vertical margin.
                view.setTranslationX(horMargin - verMargin / 2);
            } else {
                view.setTranslationX(-horMargin + verMargin / 2);
            }

            // Scale the page down (between 0.95 and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page based on how much of it is visible
            view.setAlpha(0.7f + (scaleFactor - 0.95f) / (1f - 0.95f) * 0.3f);
        } else {
            // This page is way off-screen to the right.
            view.setAlpha(0.0f);
        }
    }
}
