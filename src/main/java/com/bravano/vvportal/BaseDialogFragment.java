package com.bravano.vvportal;

import android.app.DialogFragment;
import android.content.Context;

/**
 * Base of the app's dialog fragments: hands the attach step on to
 * {@link #onAttachContext(Context)}, like {@link BaseFragment}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        // The platform's attach runs first, so the subclass hook always sees an attached fragment.
        super.onAttach(context);
        onAttachContext(context);
    }

    /**
     * Called once per attach; subclasses take their host from the context here.
     */
    protected void onAttachContext(Context context) {
    }
}
