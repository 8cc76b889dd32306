package com.bravano.vvportal.startup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.y;
import android.support.v7.d.b;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PushNotifier {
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

        y.c builder = new y.c(VVPApplication.instance);
        Intent appIntent = new Intent();
        VVPApplication.instance.prepareLaunchIntent(appIntent);
        appIntent.putExtra("START_FROM_NOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(VVPApplication.instance, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent delIntent = new Intent("com.bravano.vvportal.notification.del");
        PendingIntent delPendingIntent = PendingIntent.getBroadcast(VVPApplication.instance, 0, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<String> titleList = VVPApplication.instance.pushTitles;
        ArrayList<String> contentList = VVPApplication.instance.pushContents;

        y.d style = null;

        if (titleList != null && titleList.size() > 1 && contentList != null && contentList.size() > 1) {
            int size = titleList.size();
            // With several messages the count becomes the title and the new title the text
            content = title;
            title = VVPApplication.instance.getString(R.string.sts_20011, size);

            style = new y.d();
            style.a(title);

            for (int i = 0; i < size; i++) {
                style.b(titleList.get(i));
            }
        }

        if (style != null) builder.a(style);

        if (android.os.Build.VERSION.SDK_INT < 21) {
            builder.a(R.mipmap.ic_launcher);
        } else {
            builder.a(R.mipmap.ic_notification);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(VVPApplication.instance.getResources(), R.mipmap.ic_launcher);
        builder.a(largeIcon);

        b notiColorPalette = b.a(largeIcon).a();
        b.c vibrantSwatch = notiColorPalette.a();
        b.c mutedSwatch = notiColorPalette.b();

        if (vibrantSwatch != null) {
            builder.c(vibrantSwatch.a());
        } else if (mutedSwatch != null) {
            builder.c(mutedSwatch.a());
        }

        if (!VVPApplication.isForeground()) {
            builder.a(pendingIntent, true);
        }

        builder.a(title)
                .b(content)
                .a(System.currentTimeMillis())
                .a(true)
                .a(pendingIntent)
                .b(delPendingIntent)
                .b(-1);

        NotificationManager manager = (NotificationManager) VVPApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            Notification notification = builder.a();
            int count = VVPApplication.instance.pushTitles.size();
            VVPApplication.setBadgeCount(count, notification);
            manager.notify(R.id.push_notification_id, notification);
        }
    }
}
