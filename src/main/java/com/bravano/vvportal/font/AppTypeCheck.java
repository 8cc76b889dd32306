/*
 * Answers questions about the configured application type read from
 * VVPApplication.instance.appConfig, plus two checks on values supplied by the caller.
 */
package com.bravano.vvportal.font;

import com.bravano.vvportal.VVPApplication;

public class AppTypeCheck {
    public static boolean isTypeThreeOrFive() {
        int appType = VVPApplication.instance.appConfig.appType;
        return appType == 3 || appType == 5;
    }
    /**
     * Tests the passed code rather than the configured type.
     */
    public static boolean isTypeThree(int typeCode) {
        return typeCode == 3;
    }

    public static boolean isTypeOne() {
        return VVPApplication.instance.appConfig.appType == 1;
    }

    /**
     * Compares an app id against one fixed value, without reading configuration.
     */
    public static boolean isSpecialCode(int appId) {
        return appId == 1526448599;
    }

    public static boolean isTypeTwo() {
        return VVPApplication.instance.appConfig.appType == 2;
    }

    public static boolean isTypeFour() {
        return VVPApplication.instance.appConfig.appType == 4;
    }

    public static boolean isTypeFive() {
        return VVPApplication.instance.appConfig.appType == 5;
    }
}
