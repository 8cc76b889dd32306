package com.bravano.vvportal.fragment.dialog;

/**
 * The sign-in form under a title the caller gives (why signing in is asked for).
 */
public class LoginTitledFormFragment extends LoginFormFragment {

    public static LoginTitledFormFragment newInstance(String title, int state, boolean downloadAfterLogin) {
        LoginTitledFormFragment f = new LoginTitledFormFragment();
        // Kept in the fragment's arguments, so the title, state and flag come back when the
        // fragment is re-created.
        f.setArguments(arguments(title, state, downloadAfterLogin));
        return f;
    }
}
