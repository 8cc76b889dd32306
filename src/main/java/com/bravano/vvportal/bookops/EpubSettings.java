/*
 * Stores e-book reader display settings (brightness mode and level, font size, line height, font
 * family, page colour, night mode) in a private SharedPreferences file named "epubSetting". Each
 * getter returns a fixed default while its key is unset, for example 68 for brightness and 30 for
 * font size. Each setter writes one key with apply(), which updates the in-memory value at once
 * and writes it to disk in the background.
 */
package com.bravano.vvportal.bookops;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public class EpubSettings {

    /**
     * The field is assigned once, when the class is first used, and shared by every accessor.
     */
    private static SharedPreferences prefs;

    static {
        // VVPApplication.instance must already be set when this class is first touched. Otherwise
        // this line throws and the class fails to initialize.
        prefs = VVPApplication.instance.getSharedPreferences("epubSetting", Context.MODE_PRIVATE);
    }

    public static int getBrightnessMode() {
        return prefs.getInt("kEpubBrightnessMode", 1);
    }

    public static void setFontLineHeight(float fontLineHeight) {
        prefs.edit().putFloat("kEpubFontLineHeight", fontLineHeight).apply();
    }

    public static void setBrightnessMode(int brightnessMode) {
        prefs.edit().putInt("kEpubBrightnessMode", brightnessMode).apply();
    }

    public static void setFontFamily(String fontFamily) {
        prefs.edit().putString("kEpubFontFamily", fontFamily).apply();
    }

    public static void setNightMode(boolean nightMode) {
        prefs.edit().putBoolean("kEpubNightMode", nightMode).apply();
    }

    public static int getBrightness() {
        return prefs.getInt("kEpubBrightness", 68);
    }

    public static void setBrightness(int brightness) {
        prefs.edit().putInt("kEpubBrightness", brightness).apply();
    }

    public static void setPageColor(String pageColor) {
        prefs.edit().putString("kEpubPageColor", pageColor).apply();
    }

    public static int getFontSize() {
        return prefs.getInt("kEpubFontSize", 30);
    }

    public static void setFontSize(int fontSize) {
        prefs.edit().putInt("kEpubFontSize", fontSize).apply();
    }

    public static float getFontLineHeight() {
        // Zero is returned while no line height has ever been saved.
        return prefs.getFloat("kEpubFontLineHeight", 0.f);
    }

    public static String getFontFamily() {
        return prefs.getString("kEpubFontFamily", "");
    }

    public static String getPageColor() {
        return prefs.getString("kEpubPageColor", "#f6f5f1");
    }

    public static boolean isNightMode() {
        return prefs.getBoolean("kEpubNightMode", false);
    }
}
