/*
 * Maps the main screen's tab positions to newly created fragments. The flag picks the layout. When
 * it is set there are three tabs: home, list and profile. When it is clear there are four, with
 * the mine page inserted second.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.fragment.HomeFragment;
import com.bravano.vvportal.fragment.ListFragment;
import com.bravano.vvportal.fragment.MineFragment;
import com.bravano.vvportal.fragment.ProfileFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Chooses between the three-tab and four-tab layouts; fixed for the adapter's lifetime.
     */
    private final boolean hasExtraTab;

    public TabPagerAdapter(FragmentManager fm, boolean hasExtraTab) {
        super(fm);
        this.hasExtraTab = hasExtraTab;
    }

    /**
     * Returns null for any position outside 0..getCount()-1, so getCount() and these switches must stay in step.
     */
    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        // Set flag: list and profile sit at positions 1 and 2, and there is no mine tab.
        if (hasExtraTab) {
            switch (position) {
                case 0:
                    fragment = HomeFragment.newInstance();
                    break;
                case 1:
                    fragment = ListFragment.newInstance();
                    break;
                case 2:
                    fragment = ProfileFragment.newInstance();
                    break;
            }
        } else {
            // Clear flag: the mine tab takes position 1, which shifts list and profile to 2 and 3.
            switch (position) {
                case 0:
                    fragment = HomeFragment.newInstance();
                    break;
                case 1:
                    fragment = MineFragment.newInstance();
                    break;
                case 2:
                    fragment = ListFragment.newInstance();
                    break;
                case 3:
                    fragment = ProfileFragment.newInstance();
                    break;
            }
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases above: 3 tabs when the flag is set, 4 when it is clear.
        return hasExtraTab ? 3 : 4;
    }
}
