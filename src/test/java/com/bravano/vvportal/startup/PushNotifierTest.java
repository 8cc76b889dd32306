/*
 * Drives push messages through the app: a broadcast with a JSON payload makes the app post a
 * notification and keep its title and content in pushTitles and pushContents. The first test fires
 * the notification's delete intent and expects both kept lists emptied. The second fires its
 * content intent and follows the screens it opens until the store shows the pushed text. Both work
 * on the shared application instance and FromStart's screen helpers.
 */
package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bravano.vvportal.FromStart;
import com.bravano.vvportal.VVPApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotifierTest extends FromStart {

    @Test
    public void aPushedMessageIsShownAndSwipingItAwayClearsTheKeptMessages() throws Exception {
        VVPApplication app = VVPApplication.instance;
        // Work handed to the executor runs at once on the calling thread, so one looper idle is
        // enough before the results are checked.
        app.executor = Runnable::run;
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The push service hands the payload to the app.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("payload", "{\"title\":\"New book\",\"content\":\"Read it now\"}"));
        // Delivers the broadcast queued above; until the main looper runs, no notification has
        // been posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New book", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read it now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, app.pushTitles.size());

        // The delete intent is what is sent when the notification is swiped away.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.pushTitles.isEmpty());
        assertTrue(app.pushContents.isEmpty());
    }

    @Test
    public void tappingAPushOpensTheStoreWithThePushedMessages() throws Exception {
        VVPApplication app = VVPApplication.instance;
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        app.sendBroadcast(new Intent(PushReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("payload", "{\"title\":\"Summer sale\",\"content\":\"Sea stories at half price\"}"));
        // The executor is left as it is in this test, so the notification is polled for instead.
        waitFor(() -> notifications.size() == 1);

        notifications.getAllNotifications().get(0).contentIntent.send();
        // The launcher screen it opens, then the store.
        nextScreen();
        View store = shown(nextScreen());
        // In the store the title and content appear joined by a newline.
        waitFor(() -> find(store, "Summer sale\nSea stories at half price") != null);
    }
}
