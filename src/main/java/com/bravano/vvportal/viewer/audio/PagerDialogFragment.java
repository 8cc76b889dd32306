package com.bravano.vvportal.viewer.audio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.animation.DurationScroller;

import java.lang.reflect.Field;
import java.util.List;

public abstract class PagerDialogFragment extends BaseDialogFragment {
    /**
     * Both flags are static, so every PagerDialogFragment instance in the process shares them.
     */
    public static boolean savingState = false;
    public static boolean canDismiss = true;

    protected ViewPager pager;
    protected DurationScroller scroller;

    protected void setupPager(FragmentPagerAdapter adapter, int defaultPage) {
        // Keeps two pages on each side of the current one alive. initScroller must run before
        // setAdapter and setCurrentItem so the first scroll already uses the custom duration.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin((int) this.getResources().getDimension(R.dimen.viewer_menu_pager_margin));
        initScroller();
        pager.setAdapter(adapter);
        pager.setCurrentItem(defaultPage);
    }

    /**
     * Drops the pager's adapter and the page fragments left in the child fragment manager (kept
     * across recreation), so the next adapter builds its pages afresh.
     */
    protected void resetPager() {
        if (pager != null && pager.getAdapter() != null) {
            pager.setAdapter(null);
        }
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> pages = fm.getFragments();
        if (!pages.isEmpty()) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment page : pages) {
                transaction.remove(page);
            }
            transaction.commitNowAllowingStateLoss();
        }
    }

    protected void initScroller() {
        try {
            // Swaps the pager's own scroller, read from ViewPager's field "mScroller" by reflection,
            // for a DurationScroller so page changes animate over 400 ms. If the field is missing or
            // not accessible, the error is only logged and the default scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new DurationScroller(pager.getContext());
            scrollerField.set(pager, scroller);
            scroller.duration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While any such dialog exists, canDismiss stays false until a dismissal that did not
        // follow a state save.
        canDismiss = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savingState = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        savingState = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismiss right after onSaveInstanceState is taken as a state-save teardown and leaves
        // canDismiss false. The flag is reset either way, so only the first dismiss after a save
        // is skipped.
        if (!savingState) {
            canDismiss = true;
        }
        savingState = false;
    }
}
