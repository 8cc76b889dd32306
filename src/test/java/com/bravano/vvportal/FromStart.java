package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.bookops.WithServer;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download2.PageCache;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.MultimediaPreferences;
import com.bravano.vvportal.startup.ThemePreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the tests that run a job as a user would: the app started from its launcher screen on a
 * phone's display, on Wi-Fi, against the stand-in server; each screen it opens is started as the
 * host would, and views are tapped where a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class FromStart extends WithServer {
    // The screens and services the test created, ended after it as the host would end them.
    private final Map<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
    /**
     * Filled by startedService; destroyed in closeApp, or earlier once they stop themselves.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void onWifi() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // Reads the screen opened last, since screens keeps insertion order, or "" before any
        // screen opens.
        shows = () -> screens.isEmpty() ? "" : texts(shown(new ArrayList<>(screens.keySet()).get(screens.size() - 1)));
    }

    // The texts a view shows.
    private static String texts(View v) {
        // Shown TextViews add their text in brackets, depth first. A shown layout with "Me" and
        // "Sign in" gives "[Me][Sign in]".
        StringBuilder texts = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
            texts.append('[').append(((TextView) v).getText()).append(']');
        }
        // Children are read only while their parent is VISIBLE, so an INVISIBLE or GONE view hides
        // its whole subtree.
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts.toString();
    }

    // The app's downloads go on after its screens close, as on a device: they finish while the
    // server still answers. Then the services and screens end and the download queue empties, as
    // when the app's process ends, and what was posted to the main thread is delivered: the next
    // test starts the app afresh.
    @After
    public void closeApp() throws InterruptedException {
        try {
            // A download still running after the wait does not fail the test; the queue is emptied
            // below either way.
            waitFor(() -> PageCache.getInstance().getRequest() == null);
        } catch (AssertionError stillLoading) {
            // emptied below
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        endScreens();
        try {
            // The database is closed in finally, so even a throw here leaves the open count at
            // zero for the wait below.
            DownloadDispatcher.resumeDownloads(DbConnectionManager2.getInstance().openDatabase(), false);
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The app's work in the background ends too, as with its process: none of it lands in the
        // next start, nor keeps this install's database open for it.
        Executor work = VVPApplication.instance.executor;
        // An executor that is not a ThreadPoolExecutor is not waited on; only the open databases
        // are.
        waitFor(() -> (!(work instanceof ThreadPoolExecutor) || ((ThreadPoolExecutor) work).getActiveCount() == 0)
                && closed(DbConnectionManager.getInstance())
                && closed(DbConnectionManager2.getInstance()));
    }

    private static boolean closed(Object databases) {
        try {
            // openCount is read by name, so renaming that field in either manager fails every test
            // here with an AssertionError.
            Field opens = databases.getClass().getDeclaredField("openCount");
            opens.setAccessible(true);
            return opens.getInt(databases) == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the active network for the whole app. type is a ConnectivityManager TYPE_ constant,
     * such as TYPE_MOBILE.
     */
    protected static void onNetwork(int type) {
        ConnectivityManager cm = VVPApplication.instance.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // The launcher screen, then the screen it opens after the splash (the store).
    protected Activity startApp() throws InterruptedException {
        launch();
        return nextScreen();
    }

    // The launcher screen, started as the host starts the app; the screens of an earlier start
    // end first, as that run's process ended.
    protected Activity launch() {
        endScreens();
        VVPApplication app = VVPApplication.instance;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the screen through create, start and resume and makes it visible, as a
        // launch does.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(launch), launch).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    private void endScreens() {
        // Ended newest first, as a task's stack unwinds. Screens already destroyed, by back for
        // instance, stay in the map and are skipped.
        List<ActivityController<? extends Activity>> open = new ArrayList<>(screens.values());
        Collections.reverse(open);
        for (ActivityController<? extends Activity> screen : open) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    // The next screen the app starts, created and resumed as the host would.
    protected Activity nextScreen() throws InterruptedException {
        // Peeking lets the wait leave the intent queued; getNextStartedActivity then takes it off
        // the queue.
        waitFor(() -> shadowOf(VVPApplication.instance).peekNextStartedActivity() != null);
        Intent started = shadowOf(VVPApplication.instance).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(started), started).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    // Taps the text once the screen shows it: the nearest view around it that takes a tap.
    protected static void tap(View root, String text) throws InterruptedException {
        waitFor(() -> find(root, text) != null);
        View v = find(root, text);
        // Climbs to the first ancestor with a click listener, stopping at a list's row, because
        // rows take item clicks instead. With no such ancestor the window root is clicked.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            // Throttled like any other tap, and before the item click.
            apart();
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            click(v);
        }
    }

    // A user's tap on the view.
    protected static void click(View v) throws InterruptedException {
        apart();
        v.performClick();
    }

    private static long lastTap;

    // A user's taps are apart by more than the app's throttle on repeated taps (util.DisplayUtil),
    // which counts the wall clock's time; the screen goes on meanwhile.
    protected static void apart() throws InterruptedException {
        // Intervals of 500 and 800 ms make the next tap wait until 850 ms after the last. lastTap
        // starts at 0, so the first tap never waits.
        long until = lastTap + Math.max(VVPApplication.instance.actionInterval, VVPApplication.instance.clickInterval) + 50;
        waitFor(() -> System.currentTimeMillis() >= until);
        // Taken after the wait, so the gap counts from the tap itself.
        lastTap = System.currentTimeMillis();
    }

    // The list row that shows the text, once shown.
    protected static View row(View root, String text) throws InterruptedException {
        waitFor(() -> find(root, text) != null);
        View v = find(root, text);
        // The text must sit inside a list or RecyclerView, since the climb stops only at their
        // direct child.
        while (!(v.getParent() instanceof android.widget.AdapterView
                || v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    // The shown TextView with that text (or, while empty, that hint), or null.
    protected static TextView find(View v, String text) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A hint matches only while the field is empty: an empty field hinted "Password" is found
        // by "Password", but once typed into only its text matches. The first match depth first
        // wins.
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).length() == 0 && text.equals(String.valueOf(((TextView) v).getHint())))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The service the app started last, started as the host would: a service that stopped itself
    // is ended, a running one takes the start, any other is created first.
    protected Service startedService() throws InterruptedException {
        // Peeking leaves the intent queued during the wait, as in nextScreen.
        waitFor(() -> shadowOf(VVPApplication.instance).peekNextStartedService() != null);
        Intent started = shadowOf(VVPApplication.instance).getNextStartedService();
        // Done first, so the loop below finds only running services and a service that stopped
        // itself is built anew.
        endStoppedServices();
        for (ServiceController<? extends Service> running : services) {
            // Matched by class name, so there is one controller per service class.
            if (running.get().getClass().getName().equals(started.getComponent().getClassName())) {
                // Flags 0. A running service always takes startId 2, a new one startId 1.
                return running.withIntent(started).startCommand(0, 2).get();
            }
        }
        try {
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
            services.add(service);
            return service.create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void endStoppedServices() {
        for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
            if (shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                services.remove(running);
            }
        }
    }

    // Presses back on the screen; a screen that finishes then is closed as the host would, and
    // so is a service that it stopped.
    protected void back(Activity activity) {
        // activity must be a screen this test opened. Only a screen that finishes during
        // onBackPressed is closed here.
        activity.onBackPressed();
        if (activity.isFinishing()) {
            screens.get(activity).pause().stop().destroy();
            endStoppedServices();
        }
    }

    // Signs in from the Me tab as the stand-in's member.
    protected static void signIn(Activity store) throws InterruptedException {
        tap(shown(store), "Me");
        tap(shown(store), "Sign in");
        // The login dialog is a framework fragment, looked up by its tag.
        View form = dialog(store, "FRAG_LOGIN_DIALOG");
        ((EditText) form.findViewById(R.id.et_login_account)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.et_login_password)).setText("harbor123");
        click(form.findViewById(R.id.btn_login));
        // Waits for the member's name to show, so sign-in has finished before the caller goes on.
        waitFor(() -> find(shown(store), "Demo Reader") != null);
    }

    // The back key: the store's top page closes.
    protected static void closePage(Activity store) throws InterruptedException {
        ViewGroup pages = (ViewGroup) store.findViewById(R.id.fl_book_store_page);
        // Counted before the back press. If no page closes, the wait fails.
        int before = pages.getChildCount();
        store.onBackPressed();
        waitFor(() -> pages.getChildCount() < before);
    }

    // The view of the dialog with that tag, once shown over the screen.
    protected static View dialog(Activity screen, String tag) throws InterruptedException {
        // Waits for the view as well: a fragment is found by tag before its view is created.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null
                && screen.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return screen.getFragmentManager().findFragmentByTag(tag).getView();
    }

    protected static View shown(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    // A fresh install in a new process. What the app keeps in static fields lives on from earlier
    // tests of this JVM: the preference stores (opened once, over the first test's files) start
    // empty, the app takes their defaults as at its start, the screens of earlier tests no longer
    // hear the app's broadcasts, and no tap was made yet.
    @Before
    public void freshInstall() throws Exception {
        // Each store must keep a static SharedPreferences named prefs. commit, not apply, so the
        // stores are empty before the pushes below read them.
        for (Class<?> store : new Class<?>[]{AppPreferences.class, ThemePreferences.class,
                MultimediaPreferences.class, EpubSettings.class}) {
            Field prefs = store.getDeclaredField("prefs");
            prefs.setAccessible(true);
            ((SharedPreferences) prefs.get(null)).edit().clear().commit();
        }
        // Run after the clearing, so the app takes the defaults as it does at start.
        AppPreferences.pushAppSettings();
        AppPreferences.pushAppIdentity();
        ThemePreferences.applyTheme();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With mInstance null, the next LocalBroadcastManager.getInstance builds a new manager
        // that has none of the earlier receivers.
        broadcasts.set(null, null);
        Field lastAction = com.bravano.vvportal.util.DisplayUtil.class.getDeclaredField("lastActionTime");
        lastAction.setAccessible(true);
        // Reset so the app's throttle lets the first tap of this test through.
        lastAction.set(null, 0L);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name its component class; an intent with only an action has none.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
