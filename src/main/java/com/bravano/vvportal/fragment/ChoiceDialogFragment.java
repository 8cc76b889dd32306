package com.bravano.vvportal.fragment;

import android.os.Bundle;

import cn.touchv.aj37cv1.R;

/**
 * Tells the reader that a limit was reached: the digest (excerpt) limit, or else the trial limit
 * of the book.
 */
public class ChoiceDialogFragment extends SimpleDialogFragment {

    public static ChoiceDialogFragment newInstance(boolean isDigestLimit) {
        ChoiceDialogFragment f = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDigestLimit", isDigestLimit);
        f.setArguments(args);
        return f;
    }

    /**
     * A missing flag reads as false, giving the trial-limit message.
     */
    @Override
    protected CharSequence getMessage() {
        return getString(getArguments().getBoolean("isDigestLimit") ? R.string.choice_dialog_digest_limit : R.string.choice_dialog_trial_limit);
    }
}
