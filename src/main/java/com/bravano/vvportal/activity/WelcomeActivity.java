/*
 * Splash screen that shows the start-up image, runs the start-up sequence and then opens the main
 * screen. It first checks for a mounted SD card; without one it shows only an error dialog whose
 * listener exits the process. Otherwise it registers InitReceiver for broadcasts ending in
 * INIT_TAG, runs startInit on the app executor, and moves the work back to the main thread through
 * handler. The app-info success or fail broadcast ends in routeToNextScreen, which may show an
 * update check or, no sooner than 2.5 seconds after createTime, launch the main screen. The
 * destroyed flag stops queued dialogs and launches once the activity is gone.
 */
package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.EmptyDialogListener;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.bookops.LoginBroadcaster;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.startup.AppInitHelper;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;

public class WelcomeActivity extends BaseActivity {
    // Tag of the start-up requests; their answers come back as broadcasts ending in it.
    private static final String INIT_TAG = "WelcomeActivity";
    /**
     * Created only when the SD card is mounted; every method that posts to it runs only on that
     * branch.
     */
    private Handler handler;
    private InitReceiver initReceiver;
    private SdCardErrorListener alertListener;
    /**
     * Set in onDestroy and read by runnables posted earlier, which may run after the activity is
     * gone.
     */
    private boolean destroyed;

    /**
     * Runs only on a fresh creation, not on a restore. A mobile network state of 0 becomes 2; any
     * other value is kept.
     */
    private void checkFirstLaunch(Bundle savedInstanceState) {
        if (savedInstanceState == null && AppPreferences.getMobileNetworkState() == 0) {
            AppPreferences.setMobileNetworkState(2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an SD card only the error dialog is shown.
        if (!FileCacheUtil.isSdCardMounted()) {
            // Created before showSdCardError, which sets it on the dialog.
            alertListener = new SdCardErrorListener();
            showSdCardError();
        } else {
            handler = new Handler();
            setContentView(R.layout.activity_welcome);

            ImageView iv = (ImageView) findViewById(R.id.iv_wel);
            if (DisplayUtil.isLandscape()) {
                iv.setImageResource(R.mipmap.bg_welcome_land);
            } else {
                iv.setImageResource(R.mipmap.bg_welcome);
            }

            checkFirstLaunch(savedInstanceState);

            // After a recreation an SD card dialog may still be attached;
            // updateSdCardAlertListener gives it this new listener, since the old one belonged to
            // the destroyed instance.
            alertListener = new SdCardErrorListener();
            updateSdCardAlertListener();

            // Registered before startInit so that no result broadcast can arrive before the
            // receiver exists.
            initReceiver = new InitReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("app_init_token_success" + INIT_TAG);
            filter.addAction("app_init_member_success" + INIT_TAG);
            filter.addAction("app_init_server_fail" + INIT_TAG);
            filter.addAction("app_init_net_fail" + INIT_TAG);
            filter.addAction("app_get_app_info_success" + INIT_TAG);
            filter.addAction("app_get_app_info_fail" + INIT_TAG);
            BroadcastSender.registerReceiver(initReceiver, filter);
            // A failure dialog found by tag means this is a recreation while the user is being
            // asked to retry; the dialog only gets a new listener and start-up waits for the
            // user's choice instead of running twice.
            MessageDialogFragment failAlert = (MessageDialogFragment) getFragmentManager().findFragmentByTag("ALERT_INIT_FAIL");
            if (failAlert != null) {
                failAlert.setListener(new InitFailListener());
            } else {
                startInit();
            }
        }
    }

    /**
     * Start-up: the install's registration (initMember), then its member (initAppInfo), each from
     * the database or else from the server, then the app settings (at most hourly); then
     * routeToNextScreen.
     */
    private void startInit() {
        // Database and network work runs on the app executor, not on the main thread.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each task opens its own connection and closes it in finally, even when an
                // exception is thrown.
                DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                try {
                    // When initMember returns false this task stops; the receiver's token-success
                    // branch is the other place that calls initAppInfo.
                    if (AppInitHelper.initMember(conn, INIT_TAG, System.currentTimeMillis(), INIT_TAG)) {
                        initAppInfo(conn);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // Any exception in the sequence ends in the retry-or-exit dialog.
                    onInitFailed();
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Called from executor threads; when the helper returns true, refreshAppInfo is posted to the
     * main thread through handler.
     */
    private void initAppInfo(DbConnection conn) {
        if (AppInitHelper.initAppInfo(conn, INIT_TAG, INIT_TAG)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppInitHelper.refreshAppInfo(INIT_TAG, INIT_TAG);
                }
            });
        }
    }

    /**
     * Callable from any thread, because the dialog work is posted to handler.
     */
    private void onInitFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                FragmentManager fm = getFragmentManager();
                // The tag lookup keeps several failures that arrive close together from stacking
                // more than one dialog.
                if (fm.findFragmentByTag("ALERT_INIT_FAIL") == null) {
                    Resources res = getResources();
                    MessageDialogFragment alert = MessageDialogFragment.newInstance("ALERT_INIT_FAIL", null,
                            res.getString(R.string.welcome_init_failed), res.getString(R.string.welcome_retry),
                            res.getString(R.string.welcome_exit), false, false);
                    alert.setListener(new InitFailListener());
                    alert.show(fm, "ALERT_INIT_FAIL");
                }
            }
        });
    }

    /**
     * Each action is a fixed prefix plus INIT_TAG, matching the filter built in onCreate.
     */
    class InitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("app_init_token_success" + INIT_TAG)) {
                // The follow-up needs the database, so it goes back to the executor with a fresh
                // connection.
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                        try {
                            initAppInfo(conn);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            onInitFailed();
                        } finally {
                            DbConnectionManager.getInstance().closeDatabase();
                        }
                    }
                });
            } else if (action.equals("app_init_member_success" + INIT_TAG)) {
                AppInitHelper.refreshAppInfo(INIT_TAG, INIT_TAG);
            } else if (action.equals("app_get_app_info_success" + INIT_TAG)
                    || action.equals("app_get_app_info_fail" + INIT_TAG)) {
                // Without fresh settings the saved ones serve.
                routeToNextScreen();
            } else {
                // Given the filter, only the server-fail and net-fail actions reach this branch.
                onInitFailed();
            }
        }
    }

    /**
     * onLoadingStarted restarts the whole sequence from initMember; onLoadingFailed closes the
     * activity.
     */
    class InitFailListener extends EmptyDialogListener {
        @Override
        public void onLoadingStarted(String tag, View v) {
            startInit();
        }

        @Override
        public void onLoadingFailed(String tag, View v) {
            finish();
        }
    }

    /**
     * Gives an SD card dialog that survived a recreation this instance's listener; does nothing
     * when none is shown.
     */
    private void updateSdCardAlertListener() {
        FragmentManager fm = getFragmentManager();
        MessageDialogFragment alert = (MessageDialogFragment) fm.findFragmentByTag("ALERT_SD_CARD_ERROR");
        if (alert != null) {
            alert.setListener(alertListener);
        }
    }

    private void showSdCardError() {
        FragmentManager fm = getFragmentManager();

        MessageDialogFragment alert = (MessageDialogFragment) fm.findFragmentByTag("ALERT_SD_CARD_ERROR");
        if (alert == null) {
            Resources res = getResources();
            // Built only when no dialog with this tag exists, so a recreation never shows a second
            // one.
            alert = MessageDialogFragment.newInstance("ALERT_SD_CARD_ERROR", null, res.getString(R.string.sts_14001), res.getString(R.string.sts_14020), null, false, false);
            alert.show(fm, "ALERT_SD_CARD_ERROR");
        }
        // Set on both new and existing dialogs.
        alert.setListener(alertListener);
    }

    /**
     * When checkUpdate(true) returns true, nothing is launched here; the launch is left to the
     * update callbacks below.
     */
    public void routeToNextScreen() {

        // Only the guest member (type 2) can lead to an update check. Type-1 logins skip it once
        // the user has chosen to update later.
        if (2 == VVPApplication.instance.user.type) {
            if (LoginBroadcaster.isOtherType()) {
                enterAfterSplash();
            } else if (LoginBroadcaster.isType1()) {
                // Example: a type-1 login after onUpdateLater has stored the flag goes straight to
                // enterAfterSplash without an update check.
                if (AppPreferences.isOpenTypeShowForce() || !checkUpdate(true)) {
                    enterAfterSplash();
                }
            } else if (!checkUpdate(true)) {
                enterAfterSplash();
            }
        } else {
            enterAfterSplash();
        }
    }

    /**
     * Keeps the splash visible for at least 2500 ms after createTime. Example: 900 ms after
     * creation the launch is posted with a delay of 2500 − 900 = 1600 ms; after 3000 ms it happens
     * at once.
     */
    private void enterAfterSplash() {
        long current = System.currentTimeMillis();
        if (current - createTime < 2500L) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchMain();
                }
            }, 2500L - (current - createTime));
        } else {
            launchMain();
        }
    }

    @Override
    protected void onDataLoaded(Channel channel, Series series) {

    }

    /**
     * The destroyed check stops a delayed launch after the activity is gone.
     */
    private void launchMain() {
        if (!destroyed) {
            Intent intent = new Intent();
            VVPApplication.instance.prepareMainIntent(intent);

            // A data URI on the starting intent is passed on and marked START_FROM_QR; the
            // notification flag is copied and defaults to false.
            Uri uri = this.getIntent().getData();
            if (uri != null) {
                intent.setData(uri);
                intent.putExtra("START_FROM_QR", true);
            }
            intent.putExtra("START_FROM_NOTIFICATION", getIntent().getBooleanExtra("START_FROM_NOTIFICATION", false));
            startActivity(intent);
            this.finish();
            com.bravano.vvportal.bugfix.BugfixHelper.apply(getApplication());
        }
    }

    @Override
    public void onUpdateLater() {
        AppPreferences.setOpenTypeShowForce(true);
        launchMain();
    }

    @Override
    public void onUpdateDismissed() {
        dismissUpdateDialog();
        launchMain();
        AppPreferences.setOpenTypeShowForce(true);
    }

    /**
     * Exits the process, but only for the SD card dialog's tag.
     */
    class SdCardErrorListener extends EmptyDialogListener {
        @Override
        public void onLoadingStarted(String tag, View v) {
            if (tag.equals("ALERT_SD_CARD_ERROR")) {
                System.exit(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the receiver is removed so that runnables already queued on handler do
        // nothing.
        destroyed = true;
        // initReceiver is null on the SD card error branch, which never registers it.
        if (initReceiver != null) {
            BroadcastSender.unregisterReceiver(initReceiver);
        }
    }
}
