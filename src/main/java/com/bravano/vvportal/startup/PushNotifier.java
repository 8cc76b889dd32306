/*
 * Turns push payloads into one system notification. The JSON payload is parsed on the application
 * executor and the message is added to the application's push history. The notification is then
 * rebuilt from that history. It is always posted under the same id, so each message replaces the
 * previous notification, and the badge count follows pushTitles.
 */
package com.bravano.vvportal.startup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.graphics.Palette;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PushNotifier {
    /**
     * Missing keys become empty strings through optString. Malformed JSON is printed and no
     * notification is shown.
     */
    public static void showFromPayload(final String payload) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(payload);
                    showNotification(obj.optString("title"), obj.optString("content"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static void showNotification(String title, String content) {
        buildAndPost(title, content);
    }

    private static void buildAndPost(String title, String content) {
        VVPApplication.instance.addPushMessage(title, content);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(VVPApplication.instance);
        Intent appIntent = new Intent();
        VVPApplication.instance.prepareLaunchIntent(appIntent);
        appIntent.putExtra("START_FROM_NOTIFICATION", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its extras
        // on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(VVPApplication.instance, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent delIntent = new Intent("com.bravano.vvportal.notification.del").setPackage(VVPApplication.instance.getPackageName());
        PendingIntent delPendingIntent = PendingIntent.getBroadcast(VVPApplication.instance, 0, delIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        ArrayList<String> titleList = VVPApplication.instance.pushTitles;
        ArrayList<String> contentList = VVPApplication.instance.pushContents;

        NotificationCompat.InboxStyle style = null;

        // Summary mode needs more than one entry in both lists. Inbox lines come only from
        // titleList, using its size even when contentList's length differs.
        if (titleList != null && titleList.size() > 1 && contentList != null && contentList.size() > 1) {
            int size = titleList.size();
            // With several messages the count becomes the title and the new title the text
            content = title;
            title = VVPApplication.instance.getString(R.string.sts_20011, size);

            style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle(title);

            for (int i = 0; i < size; i++) {
                style.addLine(titleList.get(i));
            }
        }

        if (style != null) builder.setStyle(style);

        // Below API 21 the launcher icon doubles as the small icon; from 21 a separate
        // notification icon resource is used.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.mipmap.ic_notification);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(VVPApplication.instance.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon);

        // Tints the notification from the launcher icon, preferring the vibrant swatch, then
        // muted; with neither, no colour is set.
        Palette notiColorPalette = Palette.from(largeIcon).generate();
        Palette.Swatch vibrantSwatch = notiColorPalette.getVibrantSwatch();
        Palette.Swatch mutedSwatch = notiColorPalette.getMutedSwatch();

        if (vibrantSwatch != null) {
            builder.setColor(vibrantSwatch.getRgb());
        } else if (mutedSwatch != null) {
            builder.setColor(mutedSwatch.getRgb());
        }

        // A full-screen intent is requested only while the app is in the background.
        if (!VVPApplication.isForeground()) {
            builder.setFullScreenIntent(pendingIntent, true);
        }

        // setDefaults(-1) is Notification.DEFAULT_ALL, which enables default sound, vibration and
        // lights.
        builder.setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(delPendingIntent)
                .setDefaults(-1);

        NotificationManager manager = (NotificationManager) VVPApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the manager is unavailable, nothing is posted and no badge is set.
        if (manager != null) {
            Notification notification = builder.build();
            int count = VVPApplication.instance.pushTitles.size();
            VVPApplication.setBadgeCount(count, notification);
            manager.notify(R.id.push_notification_id, notification);
        }
    }
}
