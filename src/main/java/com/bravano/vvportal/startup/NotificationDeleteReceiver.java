package com.bravano.vvportal.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;

// The push notification was swiped away: its messages no longer count as unread.
public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Titles and contents are cleared together, so neither keeps entries the other has lost.
        VVPApplication.instance.pushTitles.clear();
        VVPApplication.instance.pushContents.clear();
    }
}
