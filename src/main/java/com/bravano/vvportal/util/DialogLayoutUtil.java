/*
 * Sizes and places dialog windows according to device type and orientation, taking fixed sizes
 * from dimension resources or screen sizes from DisplayUtil. Each method reads the dialog's Window
 * and returns without effect when it is null. It then sets gravity and a width/height pair in
 * pixels. setupDialog is separate because it asks for a title-less window, and that request has to
 * be made before the dialog's content is set.
 */
package com.bravano.vvportal.util;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.util.DisplayUtil;

public class DialogLayoutUtil {

    /**
     * Pads and landscape phones get the fixed menu width, while portrait phones span the full
     * screen width. Height is always the full screen height and the window is pinned to the left
     * edge.
     */
    public static void setLeftDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();

        if (window == null) return;

        final float dialogWidth;
        if (DisplayUtil.isPad() || DisplayUtil.isLandscape())
            dialogWidth = res.getDimension(R.dimen.viewer_menu_dialog_width);// 对话框将显示的宽度
        else
            dialogWidth = DisplayUtil.getScreenWidth();// 对话框将显示的宽度

        float dialogHeight = DisplayUtil.getScreenHeight();// 对话框将显示的高度

        window.setGravity(Gravity.LEFT);
        // getDimension returns fractional pixels, and the int cast truncates them; for example,
        // 300.7 becomes 300.
        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    public static void setDialogLayoutByType(Dialog dialog, Resources res, int type) {
        setDialogLayout(dialog, res, type, false, false);
    }

    /**
     * The keepHeight branch and the phone branch compute the same size: full screen width, with
     * screen height when fullHeight is true and content height otherwise. Only a pad with
     * keepHeight false uses fixed sizes: type 1 takes the password-dialog dimensions and every
     * other type takes the login-dialog dimensions. On that pad path fullHeight has no effect.
     */
    public static void setDialogLayout(Dialog dialog, Resources res, int type, boolean keepHeight, boolean fullHeight) {
        Window window = dialog.getWindow();

        if (window == null) return;

        float dialogWidth;// 对话框将显示的宽度
        float dialogHeight;// 对话框将显示的高度

        if (keepHeight) {
            dialogWidth = DisplayUtil.getScreenWidth();
            dialogHeight = fullHeight ? DisplayUtil.getScreenHeight() : DisplayUtil.getContentHeight();
        } else if (DisplayUtil.isPad()) {
            switch (type) {
                case 1:
                    dialogWidth = res.getDimension(R.dimen.mod_password_dialog_width);
                    dialogHeight = res.getDimension(R.dimen.mod_password_dialog_height);
                    break;
                default:
                    dialogWidth = res.getDimension(R.dimen.login_dialog_width);
                    dialogHeight = res.getDimension(R.dimen.login_dialog_height);
                    break;
            }
        } else {
            dialogWidth = DisplayUtil.getScreenWidth();
            dialogHeight = fullHeight ? DisplayUtil.getScreenHeight() : DisplayUtil.getContentHeight();
        }

        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    public static void setupDialog(Dialog dlg, boolean cancelTouch) {
        // requestWindowFeature must come before the dialog's content is set, so call this before
        // setContentView.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(cancelTouch);
        Window window = dlg.getWindow();
        // ColorDrawable(0) is fully transparent, so only the dialog's own layout background is
        // visible.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
    }

    public static void setCenterDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window == null) return;

        float dialogWidth = res.getDimension(R.dimen.pay_dialog_width);// 对话框将显示的宽度
        float dialogHeight = res.getDimension(R.dimen.pay_dialog_height);// 对话框将显示的高度

        window.setGravity(Gravity.CENTER);
        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    public static void setBottomShareDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window == null) return;

        // MATCH_PARENT is -1 and survives the float round trip, so the window spans the full
        // width.
        float dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;// 对话框将显示的宽度
        // getDimensionPixelSize rounds to whole pixels and never returns 0 for a non-zero size,
        // unlike getDimension.
        float dialogHeight = res.getDimensionPixelSize(R.dimen.share_dialog_width);// 对话框将显示的高度

        window.setGravity(Gravity.BOTTOM);
        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    public static void setAlertDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window == null) return;

        float dialogWidth = res.getDimension(R.dimen.alert_dialog_width);// 对话框将显示的宽度

        window.setGravity(Gravity.CENTER);
        // Only the width is fixed; the height wraps the content, so the dialog grows with its
        // text.
        window.setLayout((int) dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void setBottomDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window == null) return;

        int dialogWidth;
        // Pads use a fixed bottom-sheet width while phones span the whole screen; either way the
        // sheet sits at the bottom and wraps its height.
        if (DisplayUtil.isPad()) dialogWidth = (int) res.getDimension(R.dimen.bottom_dialog_width);
        else dialogWidth = DisplayUtil.getScreenWidth();

        window.setGravity(Gravity.BOTTOM);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void setAudioProgressDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window == null) return;

        float dialogWidth = res.getDimension(R.dimen.viewer_audio_progress_view_width);// 对话框将显示的宽度
        float dialogHeight = res.getDimension(R.dimen.viewer_audio_progress_view_height);// 对话框将显示的高度

        window.setGravity(Gravity.CENTER);
        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }
}
