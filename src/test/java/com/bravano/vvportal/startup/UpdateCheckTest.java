package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bookops.WithServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The update offer: the app settings fetched from the server (72932) as the start fetches them,
 * then BaseActivity.checkUpdate against this build's version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends WithServer {
    private static final String TAG = "UPDATE_TEST";

    @Before
    public void fetchAppSettings() throws Exception {
        listen("app_get_app_info_success" + TAG, "app_get_app_info_fail" + TAG);
        AppInitHelper.requestToken(TAG, TAG);
        assertEquals("app_get_app_info_success" + TAG, next().getAction());
        // The server suggests its content's version (app.json).
        assertEquals("1.0.0", VVPApplication.instance.appConfig.suggestUpdateVersion);
    }

    @Test
    public void anOlderBuildIsOfferedTheUpdate() {
        Screen screen = checkAsBuild("0.9.3", true);
        assertNotNull(screen.getFragmentManager().findFragmentByTag("ALERT_UPDATE"));
        assertFalse(screen.dismissed);
    }

    @Test
    public void theSameBuildIsNotOfferedOne() {
        Screen screen = checkAsBuild("1.0.0", true);
        assertNull(screen.getFragmentManager().findFragmentByTag("ALERT_UPDATE"));
        assertTrue(screen.dismissed);
    }

    @Test
    public void atStartASuggestedVersionIsOfferedOnlyOnce() {
        checkAsBuild("0.9.3", true);
        assertTrue(checkAsBuild("0.9.3", true).dismissed);
        // Asked for outside the start, it is offered again.
        assertFalse(checkAsBuild("0.9.3", false).dismissed);
    }

    // This build's version is set here: the manifest's "1.0" is not a three-part version, so
    // AppVersion never finds an update for it.
    private static Screen checkAsBuild(String version, boolean atStart) {
        VVPApplication.instance.appConfig.versionName = version;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.check(atStart);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    public static class Screen extends BaseActivity {
        boolean dismissed;

        void check(boolean atStart) {
            checkUpdate(atStart);
        }

        @Override
        public void onUpdateDismissed() {
            dismissed = true;
        }
    }
}
