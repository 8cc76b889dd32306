package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bookops.FragmentNavigator;

/**
 * The sign-in form as a floating dialog. returnTop: after signing in, the pages stacked over the
 * screen are closed; fromViewer: the sign-in was asked for by the viewer, which is told instead of
 * the store ("viewer_login_success").
 */
public class LoginDialogFragment extends LoginFormFragment {

    public static LoginDialogFragment newInstance(boolean returnTop, boolean fromViewer) {
        LoginDialogFragment f = new LoginDialogFragment();
        // State 0, and no downloads start after signing in.
        Bundle args = arguments(null, 0, false);
        args.putBoolean("returnTop", returnTop);
        args.putBoolean("fromViewer", fromViewer);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onLoggedIn() {
        // Set before super.onLoggedIn broadcasts the sign-in, so whoever receives that broadcast
        // already sees the flag.
        VVPApplication.instance.loginFromViewer = getArguments().getBoolean("fromViewer");
        // Skipped when the fragment is detached and has no manager.
        if (getArguments().getBoolean("returnTop") && getFragmentManager() != null) {
            FragmentNavigator.popAllBackStack(getFragmentManager());
        }
        super.onLoggedIn();
    }
}
