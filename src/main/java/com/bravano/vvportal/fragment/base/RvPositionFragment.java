/*
 * Remembers the list's first visible position across configuration changes. A restored instance
 * sets a one-shot flag so the next data load scrolls back to that position.
 */
package com.bravano.vvportal.fragment.base;

import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;

public abstract class RvPositionFragment extends BaseFragment {

    /**
     * True only after a restore. Cleared by the first getRvPosition call.
     */
    protected boolean resetRvPosition;

    private int rvPosition;

    protected void setRvPosition(int rvPosition) {
        // Negative values such as -1 from an empty list are ignored, so the last valid position is
        // kept.
        if (rvPosition >= 0)
            this.rvPosition = rvPosition;
    }

    protected int getRvPosition() {
        resetRvPosition = false;
        return rvPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rvPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            resetRvPosition = savedInstanceState.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvPosition);
        // Always saved as true, so every restored instance performs one restore scroll.
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }
}
