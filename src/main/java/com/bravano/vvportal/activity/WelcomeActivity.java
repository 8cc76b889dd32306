package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.Intent;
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
import com.bravano.vvportal.util.FileCacheUtil;

/**
 * Splash screen. It exits if no SD card is mounted, otherwise it routes to the update check or to
 * the main screen.
 */
public class WelcomeActivity extends BaseActivity {
    private Handler handler;
    private SdCardErrorListener alertListener;
    private boolean destroyed;

    private void checkFirstLaunch(Bundle savedInstanceState) {
        // Only applies on a fresh start, not a recreation. Mobile network state 0 is replaced by
        // 2.
        if (savedInstanceState == null && AppPreferences.getMobileNetworkState() == 0) {
            AppPreferences.setMobileNetworkState(2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is skipped on this path and only the error dialog is shown.
        if (!FileCacheUtil.isSdCardMounted()) {
            showSdCardError();
        } else {
            super.onCreate(savedInstanceState);
            handler = new Handler();
            setContentView(R.layout.activity_welcome);

            ImageView iv = (ImageView) findViewById(R.id.iv_wel);
            if (DisplayUtil.isLandscape()) {
                iv.setImageResource(R.mipmap.bg_welcome_land);
            } else {
                iv.setImageResource(R.mipmap.bg_welcome);
            }

            checkFirstLaunch(savedInstanceState);

            alertListener = new SdCardErrorListener();
            // Reattaches the listener to a dialog that survived recreation, since the listener
            // itself isn't restored with the fragment.
            updateSdCardAlertListener();
        }
    }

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
            alert = MessageDialogFragment.newInstance("ALERT_SD_CARD_ERROR", null, res.getString(R.string.sts_14001), res.getString(R.string.sts_14020), null, false, false);
            alert.show(fm, "ALERT_SD_CARD_ERROR");
        }
        // Set on both new and existing dialogs. alertListener is still null here, because this
        // path returns before it is created.
        alert.setListener(alertListener);
    }

    public void routeToNextScreen() {

        // Only the guest member (type 2) can lead to an update check. Type-1 logins skip it once
        // the user has chosen to update later.
        if (2 == VVPApplication.instance.user.type) {
            if (LoginBroadcaster.isOtherType()) {
                enterAfterSplash();
            } else if (LoginBroadcaster.isType1()) {
                if (AppPreferences.isOpenTypeShowForce()) {
                    enterAfterSplash();
                } else {
                    checkUpdate(true);
                }
            } else {
                checkUpdate(true);
            }
        } else {
            enterAfterSplash();
        }
    }

    private void enterAfterSplash() {
        long current = System.currentTimeMillis();
        // Keeps the splash visible for at least 2500 ms after createTime. For example, at 900 ms
        // elapsed the launch is delayed by another 1600 ms.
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

    private void launchMain() {
        // Guards the delayed launch so it doesn't run after the activity has been destroyed.
        if (!destroyed) {
            Intent intent = new Intent();
            VVPApplication.instance.prepareMainIntent(intent);

            Uri uri = this.getIntent().getData();
            if (uri != null) {
                intent.setData(uri);
                // Passes a launching URI on to the main screen and flags the launch as coming from
                // a QR code.
                intent.putExtra("START_FROM_QR", true);
            }
            startActivity(intent);
            this.finish();
            com.bravano.vvportal.bugfix.BugfixHelper.apply(getApplication());
        }
    }

    @Override
    public void onUpdateLater() {
        // Records the choice so that later launches skip the forced update check.
        AppPreferences.setOpenTypeShowForce(true);
        launchMain();
    }

    @Override
    public void onUpdateDismissed() {
        dismissUpdateDialog();
        launchMain();
        AppPreferences.setOpenTypeShowForce(true);
    }

    class SdCardErrorListener extends EmptyDialogListener {
        @Override
        public void onLoadingStarted(String tag, View v) {
            if (tag.equals("ALERT_SD_CARD_ERROR")) {
                // Confirming the SD card error ends the process.
                System.exit(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }
}
