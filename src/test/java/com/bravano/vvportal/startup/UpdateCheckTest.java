/*
 * Tests the update offer in two ways: full launches against a server told which version to offer,
 * watching for the ALERT_UPDATE dialog, and a bare BaseActivity subclass whose checkUpdate is
 * called directly once the settings have been fetched. The launch tests show that an equal version
 * is not offered, and that a later start, after the saved fetch time is moved back, fetches again
 * and offers a newer one. The direct test shows that at start a suggested version is offered once,
 * while a call outside the start offers it again.
 */
package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bravano.vvportal.FromStart;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.activity.BookStoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The update offer: the app settings fetched from the server (72932) as the start fetches them,
 * then BaseActivity.checkUpdate against this build's version.
 */
public class UpdateCheckTest extends FromStart {
    /**
     * The tag is appended to the broadcast action names, so the listener only hears the answers to
     * this request.
     */
    private static final String TAG = "UPDATE_TEST";

    private void fetchAppSettings() throws Exception {
        listen("app_get_app_info_success" + TAG, "app_get_app_info_fail" + TAG);
        AppInitHelper.requestToken(TAG, TAG);
        assertEquals("app_get_app_info_success" + TAG, next().getAction());
        // The server suggests its content's version (app.json).
        assertEquals("1.0.0", VVPApplication.instance.appConfig.suggestUpdateVersion);
    }

    @Test
    public void aNewerVersionIsOfferedOnTheFirstStart() throws Exception {
        // This build is 2.27.0 (the manifest).
        server.offerVersion("2.28.0");
        Activity welcome = launch();
        waitFor(() -> welcome.getFragmentManager().findFragmentByTag("ALERT_UPDATE") != null);
        View offer = welcome.getFragmentManager().findFragmentByTag("ALERT_UPDATE").getView();
        assertNotNull(find(offer, "Version 2.28.0 is available."));

        // Declining the offer lets the start carry on to the store.
        tap(offer, "Later");
        assertTrue(nextScreen() instanceof BookStoreActivity);
    }

    @Test
    public void theSameVersionIsNotOfferedANewerOneAtALaterStartIs() throws Exception {
        server.offerVersion(VVPApplication.instance.appConfig.versionName);
        Activity welcome = launch();
        // With nothing to offer, the start goes straight on to the store.
        assertTrue(nextScreen() instanceof BookStoreActivity);
        assertNull(welcome.getFragmentManager().findFragmentByTag("ALERT_UPDATE"));

        // A newer build published; an hour on, the next start fetches the settings again.
        server.offerVersion("2.28.0");
        // Moving the saved fetch time an hour back makes the next start treat the settings as due
        // for fetching again.
        AppPreferences.setAppInfoFetchTime(AppPreferences.getAppInfoFetchTime() - 3600);
        Activity later = launch();
        waitFor(() -> later.getFragmentManager().findFragmentByTag("ALERT_UPDATE") != null);
        assertNotNull(find(later.getFragmentManager().findFragmentByTag("ALERT_UPDATE").getView(), "Version 2.28.0 is available."));
    }

    @Test
    public void atStartASuggestedVersionIsOfferedOnlyOnce() throws Exception {
        fetchAppSettings();
        assertTrue(checkAsBuild("0.9.3", true).offered);
        // A second check at start with the same version is refused, even on a new Screen instance,
        // so the first offer is remembered beyond the activity that showed it.
        assertFalse(checkAsBuild("0.9.3", true).offered);
        // Asked for outside the start, it is offered again.
        assertTrue(checkAsBuild("0.9.3", false).offered);
    }

    // This build's version is set here, older than the content's.
    private static Screen checkAsBuild(String version, boolean atStart) {
        // The build version is set on the shared config, where checkUpdate compares it with the
        // suggested 1.0.0.
        VVPApplication.instance.appConfig.versionName = version;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.check(atStart);
        // Lets any work checkUpdate posted, such as showing its dialog, finish before the next
        // check builds another screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * A minimal activity that keeps what checkUpdate returned so the test can read it.
     */
    public static class Screen extends BaseActivity {
        boolean offered;

        void check(boolean atStart) {
            offered = checkUpdate(atStart);
        }
    }
}
