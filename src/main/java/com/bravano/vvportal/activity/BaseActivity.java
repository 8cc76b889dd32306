package com.bravano.vvportal.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.EmptyDialogListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppVersion;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.DisplayUtil;

import java.util.ArrayList;

/**
 * Base of the app's activities.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Shown dialogs are found again by these tags, so only one of each is shown and a recreated
     * screen can find its own.
     */
    private static final String TAG_UPDATE = "ALERT_UPDATE";
    private static final String TAG_NO_WIFI = "ALERT_NO_WIFI";

    // When this activity was created, in ms (the splash screen times itself from it).
    protected long createTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTime = System.currentTimeMillis();
        // Paired with releaseOrientation in onDestroy.
        DisplayUtil.applyOrientation(this);
        // A surviving update dialog gets its listener back.
        MessageDialogFragment update = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_UPDATE);
        if (update != null) {
            // UpdateListener is bound to this activity instance, so a recreated screen must set a
            // fresh one.
            update.setListener(new UpdateListener());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DisplayUtil.releaseOrientation(this);
    }

    // The screen in front asks whether a download held back by the Wi-Fi-only setting goes on.
    @Override
    protected void onResume() {
        super.onResume();
        BroadcastSender.registerReceiver(noWifiReceiver, new IntentFilter("action_net_connection_no_wifi"));
    }

    @Override
    protected void onPause() {
        // Unregistered in onPause, mirroring onResume, so a screen behind another never shows the
        // choice.
        BroadcastSender.unregisterReceiver(noWifiReceiver);
        super.onPause();
    }

    private final BroadcastReceiver noWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one choice dialog at a time: broadcasts while it is shown are dropped.
            if (getFragmentManager().findFragmentByTag(TAG_NO_WIFI) == null) {
                DialogHelper.showChoiceDialog(getResources(), getFragmentManager(), TAG_NO_WIFI,
                        !intent.getBooleanExtra("FORCE_SHOW_NO_WIFI_ALERT", false), new NoWifiListener());
            }
        }
    };

    /**
     * Going on uses the mobile network for this run (state 0, which the next start turns back to
     * Wi-Fi only), or for good when "don't ask again" is ticked (state 1, as the download setting
     * does), and the held downloads go on; Wi-Fi only ends the loading waiting for them.
     */
    private static class NoWifiListener extends EmptyDialogListener {
        @Override
        public void onLoadingStarted(String tag, View view) {
            // Only a ticked CheckBox counts; any other view gives state 0.
            AppPreferences.setMobileNetworkState(view instanceof CheckBox && ((CheckBox) view).isChecked() ? 1 : 0);
            // The database work runs on the shared pool, off the main thread.
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each connection is closed in finally, also when refreshCurrent throws.
                        PageLoader.getInstance().refreshCurrent(DbConnectionManager.getInstance().openDatabase(),
                                DbConnectionManager2.getInstance().openDatabase());
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            });
        }

        @Override
        public void onLoadingFailed(String tag, View view) {
            BroadcastSender.sendNoWifiDeny();
        }
    }

    // True where the activity sets its own orientation rules (util.DisplayUtil.applyOrientation).
    public boolean hasCustomOrientation() {
        return false;
    }

    // Hook for a channel and series loaded for this screen.
    protected void onDataLoaded(Channel channel, Series series) {
    }

    /**
     * Compares this build with the versions the server asks for: below the forced version only
     * "update" is offered; below the suggested one "update" and "later" (at start, once per
     * suggested version). False when there is no update to offer.
     */
    protected boolean checkUpdate(boolean atStart) {
        VVPApplication.AppConfig config = VVPApplication.instance.appConfig;
        AppVersion current = new AppVersion(config.versionName);
        String suggested = config.suggestUpdateVersion;
        // A forced version wins: the suggested one is not looked at when a forced one applies.
        boolean forced = isNewer(config.forceUpdateVersion, current);
        // At start a suggested version already shown once is not offered again; a check with
        // atStart false always offers it.
        boolean suggest = !forced && isNewer(suggested, current)
                && !(atStart && suggested.equals(AppPreferences.getShownUpdateDialogVersion()));
        if (!forced && !suggest) {
            return false;
        }
        if (suggest) {
            // Recorded even when a dialog is already up, so the next start skips this version.
            AppPreferences.setShownUpdateDialogVersion(suggested);
        }
        FragmentManager fm = getFragmentManager();
        // A dialog already shown is kept as it is; true is still returned.
        if (fm.findFragmentByTag(TAG_UPDATE) == null) {
            String version = forced ? config.forceUpdateVersion : suggested;
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(TAG_UPDATE, getString(R.string.update_title),
                    getString(R.string.update_message, version), getString(R.string.update_now),
                    forced ? null : getString(R.string.update_later), false, false);
            dialog.setListener(new UpdateListener());
            dialog.show(fm, TAG_UPDATE);
        }
        return true;
    }

    private static boolean isNewer(String version, AppVersion current) {
        // Empty or unparsable versions never count as newer, so a bad server value offers no
        // update.
        if (TextUtils.isEmpty(version)) return false;
        AppVersion target = new AppVersion(version);
        // Example: target 1.2.0 against current 1.1.9 is newer; 1.2.0 against 1.2.0 is not.
        return target.valid && current.valid && !target.isAtMost(current);
    }

    protected void dismissUpdateDialog() {
        MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_UPDATE);
        if (dialog != null) {
            // Allowing state loss, so it does not throw when called after the state was saved.
            dialog.dismissAllowingStateLoss();
        }
    }

    // The user put the offered update off.
    public void onUpdateLater() {
    }

    // The offered update was started.
    public void onUpdateDismissed() {
    }

    private class UpdateListener extends EmptyDialogListener {
        @Override
        public void onLoadingStarted(String tag, View v) {
            String url = VVPApplication.instance.appConfig.updateUrl;
            if (!TextUtils.isEmpty(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            // Runs also when the URL is empty or no app can open it, which is logged.
            onUpdateDismissed();
        }

        @Override
        public void onLoadingFailed(String tag, View v) {
            onUpdateLater();
        }
    }

    /**
     * Opens a book (from 1) or a series (from 2). The store screen shows it; other screens hand it
     * to the store screen, except a book to be read at once (needOpenDetail false), which opens
     * here.
     */
    public void startOpenBook(int kind, int from, int downloadState, String subTitle, String rawTitle, String name,
                              int level, String coverUrl, boolean needOpenDetail, ArrayList<BookTag> children,
                              Channel channel, String coverUrl1, String brandName) {
        if (from == 1 && !needOpenDetail) {
            ReadingTaskManager.getInstance().openBookWithRecord(this, kind, true, level, rawTitle, name, downloadState);
            return;
        }
        Intent intent = new Intent(this, BookStoreActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to a running store screen, which gets the intent
        // through onNewIntent instead of being made again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(BookStoreActivity.KEY_OPEN_ID, kind);
        intent.putExtra(BookStoreActivity.KEY_OPEN_FROM, from);
        intent.putExtra(BookStoreActivity.KEY_OPEN_NAME, subTitle);
        // A series takes its cover from the book-list image path, a book from the file path for
        // its download state.
        intent.putExtra(BookStoreActivity.KEY_OPEN_COVER, from == 2 ? ImageUtils.getBookListImagePath(rawTitle, name, coverUrl)
                : ImageUtils.buildFilePath(downloadState, rawTitle, name, coverUrl, false));
        startActivity(intent);
    }

    public void showNetworkError() {
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves the top page: the last stacked fragment, or the screen itself when nothing is stacked
     * or force is set.
     */
    public void goBack(boolean force) {
        FragmentManager fm = getFragmentManager();
        if (!force && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }
}
