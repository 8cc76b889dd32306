package com.bravano.vvportal.bookops;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import com.aliyun.vodplayer.utils.HttpClientUtil;

import server.StandInServer;

/**
 * Base of the worker tests: the stand-in server, the app pointed at it, and the app's broadcasts
 * as they arrive.
 */
public abstract class WithServer {
    protected StandInServer server;
    /**
     * Copy-on-write, since broadcasts are added on the main looper while the test thread reads and
     * removes.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void startServer() throws Exception {
        // External storage reports mounted so the app can write its file caches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StandInServer();
        server.start();
        VVPApplication.instance.setServerUrl(server.baseUrl());
        // The player library's HTTP base is pointed at the same server as the app's API.
        HttpClientUtil.serviceBase = server.baseUrl();
    }

    @After
    public void stopServer() {
        // Unregistered before the server stops, so a late response adds nothing after the test
        // ends.
        BroadcastSender.unregisterReceiver(receiver);
        server.stop();
    }

    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The one receiver collects every action given here.
        BroadcastSender.registerReceiver(receiver, filter);
    }

    // The first broadcast of one of the actions listened for, as waitFor waits.
    protected Intent next() throws InterruptedException {
        waitFor(() -> !received.isEmpty());
        // Removed so each broadcast is handed out once, in arrival order.
        return received.remove(0);
    }

    // What the screen in front shows, told when a wait times out.
    protected static Supplier<String> shows = () -> "";

    // Runs the main looper, where Volley and the broadcasts deliver, as time passes while the
    // executor works.
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of 25 ms: about 30 seconds. Each round advances the looper's clock and also
        // sleeps for real, so executor threads get time to finish.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        if (!done.getAsBoolean()) {
            // shows is "" unless a subclass sets it.
            throw new AssertionError("timed out; the screen shows " + shows.get());
        }
    }

    // Signs in as LoginFormFragment does: the login request, then the login worker.
    protected static void login(String account, String password) {
        ServerApi.login("test", account, password, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                LoginBroadcaster.loginInBackground(head, result, account, password);
            }

            @Override
            public void onFailure(Throwable error) {
                LoginBroadcaster.broadcastLoginFail(0);
            }
        });
    }
}
