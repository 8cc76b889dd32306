package com.android.awsomedemo;

import android.content.Context;

/**
 * Stand-in for the app's native security library (not available here). Device, market and token
 * calls return values made from their arguments.
 */
public class DemoTool {

    // The app's market data: {app id, market channel}; the channel is "<package>_<app id>".
    public static String[] getMarketData(int appId, Context context) {
        return new String[]{String.valueOf(appId), context.getPackageName() + "_" + appId};
    }
}
