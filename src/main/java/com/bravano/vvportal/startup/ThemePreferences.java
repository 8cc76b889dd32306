/*
 * Persists a background colour and a login cover URL in a private preferences file and pushes them
 * to the application. saveTheme commits both, then applies them. applyTheme reapplies the stored
 * pair, defaulting to the bg_main colour resource and an empty URL.
 */
package com.bravano.vvportal.startup;

import android.content.Context;
import android.content.SharedPreferences;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.database.SeriesChannelNameDao;

import java.util.Iterator;
import java.util.Map;

public final class ThemePreferences {
    private static SharedPreferences prefs;

    static {
        prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.theme", Context.MODE_PRIVATE);
    }

    //Getters and setters
    private static void setBgColor(int bgColor) {
        prefs.edit().putInt("bg_color", bgColor).commit();
    }

    private static int getBgColor() {
        return prefs.getInt("bg_color", VVPApplication.instance.getResources().getColor(R.color.bg_main));
    }

    private static void setLoginCoverUrl(String loginCoverUrl) {
        prefs.edit().putString("login_cover_url", loginCoverUrl).commit();
    }

    private static String getLoginCoverUrl() {
        return prefs.getString("login_cover_url", "");
    }

    public static void saveTheme(int bgColor, String loginCoverUrl) {
        setBgColor(bgColor);
        setLoginCoverUrl(loginCoverUrl);
        VVPApplication.instance.updateTheme(bgColor, loginCoverUrl);
    }

    public static void applyTheme() {
        int bgColor = getBgColor();
        String loginCoverUrl = getLoginCoverUrl();
        VVPApplication.instance.updateTheme(bgColor, loginCoverUrl);
    }


    // Moves "page_name<id>" entries into the database and removes them from the preferences.
    public static void migratePageEntries(DbConnection con, int shelfType) {
        // Every key in the file is checked; only those starting with page_name are touched.
        Map<String, ?> all = prefs.getAll();
        Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ?> next = iterator.next();
            String key = next.getKey();
            // The prefix length is 9, so "page_name12" yields id 12 from the substring.
            int start = "page_name".length();
            if (key.startsWith("page_name")) {
                String name = next.getValue().toString();
                // A suffix that is not a number throws NumberFormatException and stops the loop;
                // entries handled before it are already saved and removed.
                SeriesChannelNameDao.saveChannelName(con, Integer.parseInt(key.substring(start)), shelfType, name);
                // Each key is removed with its own commit right after its row is saved, so a
                // second run skips entries already moved.
                prefs.edit().remove(key).commit();
            }
        }
    }
}
