package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravano.vvportal.VVPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {

    @Test
    public void aPushedMessageIsShownAndSwipingItAwayClearsTheKeptMessages() throws Exception {
        VVPApplication app = VVPApplication.instance;
        app.executor = Runnable::run;
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The push service hands the payload to the app.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("payload", "{\"title\":\"New book\",\"content\":\"Read it now\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New book", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read it now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, app.pushTitles.size());

        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.pushTitles.isEmpty());
        assertTrue(app.pushContents.isEmpty());
    }
}
