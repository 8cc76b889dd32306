/*
 * Walks the app from its launcher entry through at most four screens, building each with
 * Robolectric, letting it run for four seconds, then drawing it to a PNG and printing its visible
 * texts. The next screen is the activity the current one asked to start, taken from the
 * application's shadow, and the walk stops when none was started. For each screen, settle, save
 * and collectTexts run in that order. The server is stopped in the finally block even when a step
 * throws.
 */
package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import server.StandInServer;

/**
 * The start command (README): starts the stand-in server, points the app's server setting at it,
 * launches the manifest's launcher activity as the host would on a phone at home (its display,
 * on Wi-Fi), follows each screen the app opens,
 * saves a picture of each under target/screens/ and prints the texts it shows. Not a test: it
 * holds no asserts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Sends Robolectric's log output to standard output, so the app's log lines print between
        // the screen reports.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInServer server = new StandInServer();
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            FromStart.onNetwork(android.net.ConnectivityManager.TYPE_WIFI);
            VVPApplication app = (VVPApplication) RuntimeEnvironment.getApplication();
            System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
            // Set before any activity is built, so requests from the first screen already go to
            // the server started above.
            app.setServerUrl(server.baseUrl());
            System.out.println("Server " + server.baseUrl());

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The cap of four ends a chain of screens that keep starting others, and n numbers the
            // saved files from 1 to 4.
            for (int n = 1; screen != null && n <= 4; n++) {
                // setup() takes the activity through create, start and resume and makes it
                // visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
                Activity activity = controller.get();
                settle(4000);
                save(activity, n);
                // Takes the oldest recorded start and removes it from the queue, so if a screen
                // started two activities, only the first is followed.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // The started intent is reused so the next screen is built with its extras.
                intent = next;
                screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            }
        } finally {
            server.stop();
        }
    }

    // Lets the app's background work and the main looper run for a while, as time passes on a device.
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 100 ms while sleeping 50 ms of real time. A 4000 ms
            // settle makes about 80 passes, so the looper advances up to about 8 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void save(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 1080 by 1920 pixels is the configured 360 by 640 dp at xxhdpi (times 3), so the picture
        // matches the screen the activity laid out for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Names such as 2-ClassName.png sort in visiting order, and a revisited activity gets a
        // new file because n differs.
        File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + n + ": " + activity.getClass().getName() + " -> " + file);
        System.out.println("  texts: " + texts);
    }

    private void collectTexts(View v, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so its children's texts are skipped
        // too.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and texts are gathered depth-first, a parent's text before its
        // children's.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), texts);
            }
        }
    }
}
