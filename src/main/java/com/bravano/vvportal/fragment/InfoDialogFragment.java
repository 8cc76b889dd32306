package com.bravano.vvportal.fragment;

import android.text.TextUtils;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.AppInfo;

/**
 * The signed-in member's details: name, account, phone and mail.
 */
public class InfoDialogFragment extends SimpleDialogFragment {

    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.info_dialog_title);
    }

    @Override
    protected CharSequence getMessage() {
        AppInfo user = VVPApplication.instance.user;
        if (user == null || user.type == 2) {
            return getString(R.string.info_dialog_guest);
        }
        return getString(R.string.info_dialog_member, text(user.nickname), text(user.account), text(user.phone), text(user.mail));
    }

    private static String text(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }
}
