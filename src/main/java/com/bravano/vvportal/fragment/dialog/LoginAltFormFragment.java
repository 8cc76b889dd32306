package com.bravano.vvportal.fragment.dialog;

/**
 * The sign-in form as offered from a locked item (the same form).
 */
public class LoginAltFormFragment extends LoginFormFragment {

    /**
     * No title is passed, so the form shows its default sign-in title.
     */
    public static LoginAltFormFragment newInstance(int state, boolean downloadAfterLogin) {
        LoginAltFormFragment f = new LoginAltFormFragment();
        f.setArguments(arguments(null, state, downloadAfterLogin));
        return f;
    }
}
