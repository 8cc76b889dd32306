package com.bravano.vvportal.viewer.pdf.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Follows a page turn for the page shadow: while the page leaving to the left moves, the listener
 * gets its offset in pixels (0 to minus its width); once a page rests in place, the turn is over.
 */
public class PageShadowTransformer implements ViewPager.PageTransformer {
    private ShadowListener listener;

    public interface ShadowListener {
        void onPageTransform(View page, float offset);

        void hideShadow();
    }

    public void setShadowListener(ShadowListener listener) {
        this.listener = listener;
    }

    @Override
    public void transformPage(View page, float position) {
        if (listener == null) {
            return;
        }
        // 0 means the page rests in place. Between -1 and 0 it is partly off to the left: -0.25 on
        // an 800 px page gives an offset of -200.
        if (position == 0) {
            listener.hideShadow();
        } else if (position > -1 && position < 0) {
            listener.onPageTransform(page, position * page.getWidth());
        }
    }
}
