/*
 * Shows and dismisses the app's dialog fragments through a caller-supplied FragmentManager. Most
 * show methods first look up a fragment by tag and create a new one only when none is found, so
 * repeating a call while one is showing does nothing. Two display styles are used: floating
 * dialogs via DialogFragment.show, and forms added with a back-stack entry into the
 * R.id.rl_login_dialog_root container. The dismiss methods work only with the fixed tags
 * "FRAG_VVP_SHARE" and "FRAG_LOGIN_DIALOG", so they find only dialogs shown under those tags.
 */
package com.bravano.vvportal.bookops;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.fragment.dialog.LoginAltFormFragment;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.LoginFormFragment;
import com.bravano.vvportal.fragment.dialog.LoginTitledFormFragment;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.fragment.dialog.ShareDialogFragment;
import com.bravano.vvportal.fragment.dialog.ShareOptionDialogFragment;
import com.bravano.vvportal.model.BookTag;

import java.util.ArrayList;

public class DialogHelper {
    // 取消分享对话框
    public static void dismissShareDialog(FragmentManager fm) {
        // The lookup uses the same fixed tag that showShareDialogWithOptions shows under.
        // dismissAllowingStateLoss lets this run after the activity has saved its state without
        // the IllegalStateException that dismiss() would throw. It does nothing when no share
        // dialog is present.
        ShareDialogFragment dfSd = (ShareDialogFragment) fm.findFragmentByTag("FRAG_VVP_SHARE");
        if (dfSd != null) {
            dfSd.dismissAllowingStateLoss();
        }
    }

    public static void showPayDialog(FragmentManager fm, int bId, int cSId, int f, String bookAuthor, int orderType, String iconPath, String bookName,
                                     String priceStr, PayDialogFragment.Listener listener, boolean returnTop,
                                     ArrayList<BookTag> tagTree, BookTag orderTag, String moduleStyle, String amount) {
        // The transaction is begun before the check. If a pay dialog already exists, the
        // transaction is dropped uncommitted and the new listener is never attached to the
        // existing dialog.
        FragmentTransaction ft = fm.beginTransaction();
        PayDialogFragment mFrag = (PayDialogFragment) fm.findFragmentByTag("FRAG_PAY");
        if (mFrag == null) {
            PayDialogFragment frag = PayDialogFragment.newInstance(bId, cSId, f, orderType, iconPath, bookName, bookAuthor, priceStr, returnTop, tagTree, orderTag, moduleStyle, amount);
            frag.setListener(listener);
            // show(ft, tag) adds the fragment and commits the transaction itself, so no commit
            // follows. The "FRAG_PAY" tag is what the lookup above finds on the next call, which
            // keeps at most one pay dialog at a time.
            frag.show(ft, "FRAG_PAY");
        }
    }

    public static void showLoginForm(FragmentManager fm, String tag, int state, LoginFormFragment.Listener listener, boolean downloadAfterLogin) {
        FragmentTransaction ft = fm.beginTransaction();
        // The caller's tag is the form's identity. Two calls with the same tag add one form, while
        // different tags stack separate forms in the container.
        LoginFormFragment mFrag = (LoginFormFragment) fm.findFragmentByTag(tag);
        if (mFrag == null) {
            LoginFormFragment frag = LoginFormFragment.newInstance(state, downloadAfterLogin);
            frag.setListener(listener);
            // With the back-stack entry, Back pops this transaction and removes the form. The
            // activity's current layout must contain rl_login_dialog_root, or the add fails when
            // the transaction runs.
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, frag, tag).commit();
        }
    }

    public static void showLoginAltForm(FragmentManager fm, String tag, int state, LoginAltFormFragment.Listener listener, boolean b) {
        FragmentTransaction ft = fm.beginTransaction();
        LoginAltFormFragment mFrag = (LoginAltFormFragment) fm.findFragmentByTag(tag);
        if (mFrag == null) {
            // This follows the same pattern as showLoginForm, with b passed through as
            // newInstance's second argument.
            LoginAltFormFragment frag = LoginAltFormFragment.newInstance(state, b);
            frag.setListener(listener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, frag, tag).commit();
        }
    }

    public static void showShareOptionDialog(FragmentManager fm, String tag, ShareOptionDialogFragment.Listener listener) {
        FragmentTransaction ft = fm.beginTransaction();
        ShareOptionDialogFragment mFrag = (ShareOptionDialogFragment) fm.findFragmentByTag(tag);
        if (mFrag == null) {
            ShareOptionDialogFragment frag = ShareOptionDialogFragment.newInstance();
            frag.setListener(listener);
            ft.addToBackStack(null);
            // The options panel goes into the same container as the login forms, with its own
            // back-stack entry.
            ft.add(R.id.rl_login_dialog_root, frag, tag).commit();
        }
    }

    public static void showLoginDialog(FragmentManager fm, String tag, boolean returnTop, boolean bookInfo, LoginDialogFragment.Listener listener) {
        FragmentTransaction ft = fm.beginTransaction();
        LoginDialogFragment mFrag = (LoginDialogFragment) fm.findFragmentByTag(tag);
        if (mFrag == null) {
            LoginDialogFragment frag = LoginDialogFragment.newInstance(returnTop, bookInfo);
            frag.setListener(listener);
            // The dialog is shown under the caller's tag, but dismissLoginDialog looks only for
            // "FRAG_LOGIN_DIALOG". Only a dialog shown under that tag can be closed there.
            frag.show(ft, tag);
        }
    }

    public static void showConfirmDialog(Resources resources, FragmentManager fm, String tag) {
        // Only the tag lookup guards against duplicates. No listener is set, so button presses are
        // handled only inside MessageDialogFragment itself.
        if (fm.findFragmentByTag(tag) == null) {
            MessageDialogFragment frag = MessageDialogFragment.newInstance(tag, null, resources.getString(R.string.sts_14045),
                    resources.getString(R.string.sts_14046), null, false, false);
            frag.show(fm, tag);
        }
    }

    public static void showConfirmDialogWithListener(Resources resources, FragmentManager fm, String tag, MessageDialogFragment.Listener listener) {
        if (fm.findFragmentByTag(tag) == null) {
            // This uses the eight-argument newInstance, passing four string resources where the
            // other callers pass three.
            MessageDialogFragment frag = MessageDialogFragment.newInstance(tag, resources.getString(R.string.sts_14041),
                    null, resources.getString(R.string.sts_14043), resources.getString(R.string.sts_14044), resources.getString(R.string.sts_14042), false, false);
            frag.setListener(listener);
            frag.show(fm, tag);
        }
    }

    public static void showConfirmDialogWithData(Resources resources, FragmentManager fm, String tag, MessageDialogFragment.Listener listener, String object, String msg, int delaySec, String bookName) {
        // There is no tag lookup here. Every call creates and shows a new dialog, even when one
        // with the same tag is already showing.
        MessageDialogFragment frag = MessageDialogFragment.newInstance(tag, null, resources.getString(R.string.sts_12018),
                resources.getString(R.string.sts_14008), resources.getString(R.string.sts_14027), true, true);
        // The details and listener are set on the new instance before show adds it.
        frag.setDetails(object, msg, delaySec, bookName);
        frag.setListener(listener);
        frag.show(fm, tag);
    }

    public static void showChoiceDialog(Resources resources, FragmentManager fm, String tag, boolean showCB, MessageDialogFragment.Listener listener) {
        String posBtn = resources.getString(R.string.sts_20004);
        String msg = resources.getString(R.string.sts_20005);
        // ntBtn starts as null and stays null when showCB is true, so newInstance then gets no
        // third button text. When showCB is false, the dialog gets sts_20007 and sts_20006
        // instead.
        String ngBtn, ntBtn = null;
        if (showCB) {
            ngBtn = resources.getString(R.string.sts_14028);
        } else {
            ngBtn = resources.getString(R.string.sts_20007);
            ntBtn = resources.getString(R.string.sts_20006);
        }

        MessageDialogFragment frag = MessageDialogFragment.newInstance(tag, posBtn, msg, ngBtn, ntBtn, false, false);
        frag.setShowCheckBox(showCB);
        frag.setListener(listener);
        frag.show(fm, tag);
    }

    public static void showLoginTitledForm(String title, FragmentManager fm, String tag, int state, LoginTitledFormFragment.Listener listener, boolean downloadAfterLogin) {
        FragmentTransaction ft = fm.beginTransaction();
        LoginTitledFormFragment mFrag = (LoginTitledFormFragment) fm.findFragmentByTag(tag);
        if (mFrag == null) {
            LoginTitledFormFragment frag = LoginTitledFormFragment.newInstance(title, state, downloadAfterLogin);
            frag.setListener(listener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, frag, tag).commit();
        }
    }

    public static boolean showShareDialog(FragmentManager fm, boolean isLogin, int type, int bId, int cSId, String bookAuthor, int groupId, int bookId, String bookTitle, String url, String summary, int noAnim, long lastShowTime) {
        // Arguments are forwarded by position, not by parameter name, into
        // showShareDialogWithOptions, with imgType fixed at 1 and imgData empty.
        return showShareDialogWithOptions(fm, isLogin, type, bId, cSId, bookAuthor, groupId, bookId, bookTitle, url, summary, noAnim, lastShowTime, 1, "");
    }

    public static boolean showShareDialogWithOptions(FragmentManager fm, boolean isLogin, int type, int bList, int bId, String groupId, int bookId, int itemType, String bookAuthor, String bookInternalId, String analyticsItemName, int noAnim, long lastShowTime, int imgType, String imgData) {
        // Only a subset of the arguments decides whether the dialog may show. When the answer is
        // false, nothing is shown and the caller gets false back.
        boolean canShow = ShareDialogFragment.canShowShareDialog(isLogin, type, bList, bId, groupId, bookId, itemType, bookAuthor, analyticsItemName);
        if (canShow) {
            ShareDialogFragment frag = ShareDialogFragment.newInstance(isLogin, type, bList, bId, groupId, bookId, itemType, bookAuthor, bookInternalId, analyticsItemName, noAnim, lastShowTime, imgType, imgData);
            // There is no existing-tag check before showing. The fixed tag is what
            // dismissShareDialog later finds.
            frag.show(fm, "FRAG_VVP_SHARE");
        }
        return canShow;
    }

    // Dismisses the share and login dialogs, whichever are shown (the viewer on leaving).
    public static void dismissDialogs(FragmentManager fm) {
        // Each dismiss is independent and does nothing when its dialog is absent, so the call
        // order does not change the result.
        dismissShareDialog(fm);
        dismissLoginDialog(fm);
    }

    // 取消登录对话框
    public static void dismissLoginDialog(FragmentManager fm) {
        LoginDialogFragment dfLogin = (LoginDialogFragment) fm.findFragmentByTag("FRAG_LOGIN_DIALOG");
        if (dfLogin != null) {
            dfLogin.dismissAllowingStateLoss();
        }
    }

    public static void showInfoDialog(Resources resources, FragmentManager fm, String tag) {
        if (fm.findFragmentByTag(tag) == null) {
            // This matches showConfirmDialog except for its string resources and its last two
            // flags, which are true here.
            MessageDialogFragment frag = MessageDialogFragment.newInstance(tag, null, resources.getString(R.string.sts_12019),
                    resources.getString(R.string.sts_14028), null, true, true);
            frag.show(fm, tag);
        }
    }
}
