/*
 * Parses a major.minor.patch version string and compares two versions numerically, part by part.
 */
package com.bravano.vvportal.model;

import android.text.TextUtils;

public class AppVersion {
    private int major;
    private int minor;
    private int patch;

    public boolean valid;

    /**
     * valid is true only for a non-empty string of exactly three dot-separated integers: "1.2" has
     * two parts, and "1.2.x" fails to parse. After a parse failure, the parts read before it stay
     * set, e.g. major 1 and minor 2.
     */
    public AppVersion(String ver) {
        try {
            if (!TextUtils.isEmpty(ver)) {
                valid = true;
                String[] strArr = ver.split("\\.");
                if (strArr.length == 3) {
                    for (int j = 0; j < strArr.length; j++) {
                        int i = Integer.parseInt(strArr[j]);
                        if (j == 0)
                            major = i;
                        else if (j == 1)
                            minor = i;
                        else if (j == 2)
                            patch = i;
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Compares major, then minor, then patch, and counts equal versions, so 1.2.3 against 1.2.3 is
     * true. Only the argument's validity is checked, and an invalid argument gives false.
     */
    public boolean isAtMost(AppVersion v) {
        if (!v.valid) return false;

        if (major == v.major) {
            if (minor == v.minor)
                return patch <= v.patch;

            return minor < v.minor;
        }
        return major < v.major;
    }

    /**
     * Strict form of isAtMost: 1.2.3 is before 1.2.4 and 1.3.0, but not before itself.
     */
    public boolean isBefore(AppVersion v) {
        if (!v.valid) return false;

        if (major == v.major) {
            if (minor == v.minor)
                return patch < v.patch;

            return minor < v.minor;
        }
        return major < v.major;
    }
}
