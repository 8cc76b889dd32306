/*
 * Static screen helpers that go through the application instance's resources. They cover tap
 * throttling against one shared timestamp that is also saved via AppPreferences, orientation locks
 * chosen by activity type and book view mode, system UI flags, hiding the soft keyboard, text
 * measurement with a throwaway TextView, and screen size queries. The orientation methods pair up:
 * applyOrientation sets the lock when an activity needs it, and releaseOrientation undoes or flips
 * it for the same kinds of activity.
 */
package com.bravano.vvportal.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.viewer.activity.BookActivity;

@SuppressWarnings({"unused", "deprecation"})
public class DisplayUtil {

    // Shared by both throttles; 0 means it has not yet been loaded from AppPreferences.
    private static long lastActionTime = 0;

    // Shares lastActionTime with isClickThrottled, so a click right after an action is judged
    // against that action.
    public static boolean isActionThrottled() {
        return isWithInterval(VVPApplication.instance.actionInterval);
    }

    public static boolean isClickThrottled() {
        return isWithInterval(VVPApplication.instance.clickInterval);
    }

    /**
     * 距上次操作不足 interval 毫秒时返回 true, 否则记录本次操作时间并返回 false
     */
    public static boolean isWithInterval(long interval) {
        if (lastActionTime == 0) {
            lastActionTime = AppPreferences.getLastClickTime();
        }

        long actionTime = System.currentTimeMillis();

        // 时间穿越
        if (actionTime < lastActionTime) {
            // A clock set backwards would make the gap negative; resetting to now makes this call
            // count as within the interval whenever interval is above 0.
            lastActionTime = actionTime;
        }

        // Throttled calls leave the timestamp unchanged, so the gap runs from the last accepted
        // call; e.g. with interval 500 and last 1000, a call at 1300 returns true, and one at 1600
        // returns false and records 1600.
        if (actionTime - lastActionTime < interval) {
            return true;
        } else {
            lastActionTime = actionTime;
            AppPreferences.setLastClickTime(actionTime);
            return false;
        }
    }

    /**
     * 锁定竖屏
     */
    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 锁定横屏
     */
    public static void lockLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * 释放旋转锁
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * 隐藏菜单栏
     */
    public static void setImmersiveMode(View decorView) {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19; older versions get the same flags
        // without it.
        if (Build.VERSION.SDK_INT >= 19) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * 显示菜单栏
     */
    public static void showSystemUi(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // Activities without custom orientation, and custom ones that are neither multimedia nor book,
    // lock portrait only on tablets; multimedia activities lock when shouldLockPortrait says so,
    // and book activities go by view mode.
    public static void applyOrientation(@NonNull BaseActivity activity) {
        if (activity.hasCustomOrientation()) {
            if (activity instanceof MultimediaActivity) {
                MultimediaActivity multimediaActivity = (MultimediaActivity) activity;

                if (multimediaActivity.shouldLockPortrait()) {
                    lockPortrait(activity);
                }

            } else if (activity instanceof BookActivity) {
                BookActivity bookActivity = (BookActivity) activity;
                applyBookOrientation(bookActivity);
            } else {
                if (isPad()) {
                    lockPortrait(activity);
                }
            }

        } else {
            if (isPad()) {
                lockPortrait(activity);
            }
        }
    }

    private static void applyBookOrientation(@NonNull BookActivity activity) {
        // Mode 3 always locks portrait, 1 locks it on tablets only, 2 leaves orientation as it is,
        // 4 locks it when orientationLocked is set, and any other mode locks portrait.
        switch (activity.bookData.viewMode) {

            case 3:
                // 锁定竖屏
                lockPortrait(activity);
                break;

            case 1:
                // 锁定竖屏
                if (isPad()) {
                    lockPortrait(activity);
                }
                break;

            case 2:
                break;

            case 4:
                // 锁定竖屏
                if (activity.bookData.orientationLocked) {
                    lockPortrait(activity);
                }
                break;

            default:
                lockPortrait(activity);
                break;
        }

    }

    // Same dispatch as applyOrientation: multimedia activities restore their own orientation, and
    // other activities are unlocked on tablets.
    public static void releaseOrientation(@NonNull BaseActivity activity) {
        if (activity.hasCustomOrientation()) {
            if (activity instanceof MultimediaActivity) {
                MultimediaActivity multimediaActivity = (MultimediaActivity) activity;

                if (multimediaActivity.shouldLockPortrait()) {
                    multimediaActivity.restoreOrientation();
                }
            } else if (activity instanceof BookActivity) {
                BookActivity bookActivity = (BookActivity) activity;
                releaseBookOrientation(bookActivity);
            } else {
                if (isPad()) {
                    unlockOrientation(activity);
                }
            }
        } else {
            if (isPad()) {
                unlockOrientation(activity);
            }
        }
    }

    private static void releaseBookOrientation(@NonNull BookActivity activity) {
        // Not a plain undo: mode 3, and mode 4 when orientationLocked is set, switch to sensor
        // landscape; mode 1 unlocks on tablets, 2 does nothing, and other modes unlock.
        switch (activity.bookData.viewMode) {

            case 3:
                // 锁定横屏
                lockLandscape(activity);
                break;

            case 1:
                // 解锁旋转
                if (isPad()) {
                    unlockOrientation(activity);
                }
                break;

            case 2:
                break;

            case 4:
                // 锁定横屏
                if (activity.bookData.orientationLocked) {
                    lockLandscape(activity);
                }
                break;

            default:
                // 解锁旋转
                unlockOrientation(activity);
                break;
        }

    }

    /**
     * 隐藏键盘 参数Dialog
     */
    public static void hideKeyboard(Dialog dialog) {
        if (dialog != null) {
            View view = dialog.getCurrentFocus();
            hideSoftInput(view);
        }
    }

    /**
     * 隐藏键盘 参数Activity
     */
    public static void hideActivityKeyboard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            hideSoftInput(view);
        }
    }

    /**
     * 锁定竖屏(除去pad)
     */
    public static void lockPortraitIfPhone(Activity activity) {
        if (!isPad()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private static void hideSoftInput(View view) {
        // Nothing happens without a focused view that is attached to a window, since hiding needs
        // its window token.
        if (view != null) {
            IBinder wToken = view.getWindowToken();
            if (wToken != null) {
                InputMethodManager imm = (InputMethodManager) VVPApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED.
                imm.hideSoftInputFromWindow(wToken, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 测量文字的高度和行数
     */
    public static int[] measureTextLayout(Context context, String text, int sp, int width) {
        // sp is the text size in scale-independent pixels; the result is {measured height, line
        // count}.
        return measureTextLayoutLimited(context, text, sp, TypedValue.COMPLEX_UNIT_SP, width, false);
    }

    public static int[] measureTextLayoutSpaced(Context context, String text, int sp, int width, float add, float multi) {
        return measureTextLayoutFull(context, text, sp, TypedValue.COMPLEX_UNIT_SP, width, false, add, multi);
    }

    public static int[] measureTextLayoutLimited(Context context, String text, int size, int unit, int width, boolean singleLine) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(unit, size);
        if (singleLine) tv.setMaxLines(1);
        // An AT_MOST width makes the text wrap inside width, and an UNSPECIFIED height lets it
        // grow to hold every line, so the height reflects the wrapped text.
        int wSpecMeasure = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int hSpecMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(wSpecMeasure, hSpecMeasure);

        return new int[]{tv.getMeasuredHeight(), tv.getLineCount()};
    }

    public static int[] measureTextLayoutFull(Context context, String text, int size, int unit, int width, boolean singleLine, float add, float multi) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(unit, size);

        // add is extra spacing in pixels and multi scales each line's height, and both change the
        // measured height.
        tv.setLineSpacing(add, multi);

        if (singleLine) tv.setMaxLines(1);
        int wSpecMeasure = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int hSpecMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(wSpecMeasure, hSpecMeasure);

        return new int[]{tv.getMeasuredHeight(), tv.getLineCount()};
    }


    /**
     * 测量文字的宽度
     */
    public static int measureTextWidth(Context context, String text, int sp, int height) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // An unspecified width measures the text at its natural width without wrapping, except at
        // line breaks within the text.
        int wSpecMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int hSpecMeasure = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        tv.measure(wSpecMeasure, hSpecMeasure);

        return tv.getMeasuredWidth();
    }

    // Screen metrics of the application's resources.
    public static DisplayMetrics getDisplayMetrics2() {
        return VVPApplication.instance.getResources().getDisplayMetrics();
    }

    // True on tablets (the bool resource is true from sw600dp up).
    public static boolean isPad() {
        return VVPApplication.instance.getResources().getBoolean(R.bool.is_pad);
    }

    public static boolean isLandscape() {
        return VVPApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics2().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics2().heightPixels;
    }

    // Screen height less the status bar.
    public static int getContentHeight() {
        Resources res = VVPApplication.instance.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such platform dimen exists, and then nothing is
        // subtracted.
        return getScreenHeight() - (id > 0 ? res.getDimensionPixelSize(id) : 0);
    }

    // Diagonal of the screen in inches, from its pixels and densities.
    public static double getScreenDiagonalInches() {
        DisplayMetrics dm = getDisplayMetrics2();
        // Pixels over dots per inch give inches on each axis; e.g. 1080 × 1920 at 480 dpi gives
        // 2.25 and 4.0, so the diagonal is about 4.59.
        double w = dm.widthPixels / dm.xdpi;
        double h = dm.heightPixels / dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }
}
