package com.bravano.vvportal.viewer.audio;

import android.content.Context;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.viewer.activity.BookActivity;

/**
 * Base of the PDF viewer's page fragments: they live in a BookActivity and read its book state.
 */
public abstract class BaseViewerFragment extends BaseFragment {
    protected BookActivity activity;

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a BookActivity, or this cast throws.
        activity = (BookActivity) getActivity();
    }
}
