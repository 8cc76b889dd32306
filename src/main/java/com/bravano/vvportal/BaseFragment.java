package com.bravano.vvportal;

import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's fragments: hands the attach step on to {@link #onAttachContext(Context)}.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        // The platform's attach runs before the subclass hook sees the context.
        super.onAttach(context);
        onAttachContext(context);
    }

    // Called once the fragment is attached; subclasses take their host from the context here.
    protected void onAttachContext(Context context) {
    }
}
