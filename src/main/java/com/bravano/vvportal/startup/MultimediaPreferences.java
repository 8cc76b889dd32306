/*
 * Stores audio and subtitle playback options in their own private SharedPreferences file. The
 * set/save and is/load method pairs read and write the same subtitle key, which defaults to
 * enabled. The repeat mode defaults to 1.
 */
package com.bravano.vvportal.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public final class MultimediaPreferences {
    private static SharedPreferences prefs;

    static {
        // Needs VVPApplication.instance to exist when the class is first used.
        prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.multimedia", Context.MODE_PRIVATE);
    }


    //Setters
    public static void setAudioRepeatMode(int mode) {
        prefs.edit().putInt("audio_repeat_mode", mode).apply();
    }

    public static void setSubtitleEnable(boolean subtitleEnable) {
        prefs.edit().putBoolean("subtitle_enable", subtitleEnable).apply();
    }

    public static boolean isSubtitleEnable() {
        return prefs.getBoolean("subtitle_enable", true);
    }

    public static void saveSubtitleEnable(boolean subtitleEnable) {
        prefs.edit().putBoolean("subtitle_enable", subtitleEnable).apply();
    }

    public static boolean loadSubtitleEnable() {
        return prefs.getBoolean("subtitle_enable", true);
    }

    public static int getAudioRepeatMode() {
        return prefs.getInt("audio_repeat_mode", 1);
    }
}
