package com.bravano.vvportal.customview.bigbannerpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Page changes of a banner pager. When the pager comes to rest on its first or last page it is
 * moved, without animation, to the same banner in the middle, so it never runs out of pages.
 */
public abstract class BigBannerPageChangeListener implements ViewPager.OnPageChangeListener {
    private final BigBannerViewPager pager;

    public BigBannerPageChangeListener(BigBannerViewPager pager) {
        this.pager = pager;
    }

    /** The pager position now selected (the banner index is this modulo the banner count). */
    public abstract void onBannerPageSelected(int position);

    @Override
    public void onPageSelected(int position) {
        onBannerPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        PagerAdapter adapter = pager.getAdapter();
        // The jump happens only at rest, so a swipe in progress is never cut short.
        if (state != ViewPager.SCROLL_STATE_IDLE || !(adapter instanceof BigBannerAdapter)) return;
        BigBannerAdapter banners = (BigBannerAdapter) adapter;
        int real = banners.getRealCount();
        int current = pager.getCurrentItem();
        // Only the two end pages trigger the jump, and never with a single banner.
        if (real > 1 && (current == 0 || current == banners.getCount() - 1)) {
            // E.g. with 3 banners and 600 pages, resting on page 599 moves to 300 + 2 = 302, the
            // same banner in the middle.
            pager.setCurrentItem(banners.startPosition + current % real, false);
        }
    }
}
