/*
 * Static helpers that read the system brightness from Settings.System and apply a brightness to a
 * single Activity window. Values are meant for a 0–255 scale, which setScreenBrightness divides by
 * 255. getCurrentBrightness picks the automatic or manual reading by checking the system
 * brightness mode. Each reader logs its value and falls back to a default when the setting cannot
 * be read.
 */
package com.bravano.vvportal.viewer.epub.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.bravano.vvportal.logs.ErrorLogger;

public class ScreenBrightness {
    /**
     * 获取自动模式的亮度
     * @param activity Activity
     * @return 属性值
     */
    public static int getAutoBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        float s = 0f;
        try {
            // If this read fails, s stays 0 and the method returns 112.
            s = Settings.System.getFloat(contentResolver, "screen_auto_brightness_adj");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps an adjustment of -1..1 linearly: -1 gives 0, 0 gives 112.5 and 1 gives 225, and the
        // cast then truncates the result to an int.
        s = ((s + 1f) / 2) * 225;
        ErrorLogger.log("自动亮度 " + s);
        return (int) s;
    }

    /**
     * 设置Activity的亮度
     * @param activity Activity
     * @param value 亮度值
     */
    public static void setScreenBrightness(Activity activity, int value) {
        ErrorLogger.log("设置亮度：：" + value);
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Window brightness is a 0..1 fraction, so 255 gives 1.0 and 128 gives about 0.50. This
        // changes only this window, not the system setting.
        lp.screenBrightness = value / 255f;
        window.setAttributes(lp);
    }

    /**
     * 获取手动模式的亮度
     * @param activity Activity
     * @return 属性值
     */
    public static int getManualBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        int paramInt = 0;
        try {
            // Returns 0 when the setting cannot be read.
            paramInt = Settings.System.getInt(contentResolver, "screen_brightness");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ErrorLogger.log("手动亮度 " + paramInt);
        return paramInt;
    }

    /**
     * 获取当前模式的亮度
     * @param activity Activity
     * @return 属性值
     */
    public static int getCurrentBrightness(Activity activity) {
        int b = isAutoBrightnessMode(activity) ? getAutoBrightness(activity) : getManualBrightness(activity);
        return b;
    }

    /**
     * 是否是自动模式
     * @param activity Activity
     * @return 是否自动
     */
    public static boolean isAutoBrightnessMode(Activity activity) {
        boolean auto = false;
        try {
            // A missing mode setting counts as manual mode.
            auto = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return auto;
    }
}
