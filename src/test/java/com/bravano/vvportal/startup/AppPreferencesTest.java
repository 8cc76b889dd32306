/*
 * Saves app settings, identity and theme through the preference helpers, then calls onCreate again
 * on the running application and checks that its config and theme were refilled from what was
 * saved.
 */
package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;

import com.bravano.vvportal.VVPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void settingsSavedFromTheServerComeBackWhenTheAppStartsAgain() {
        AppPreferences.saveAppSettings(3, 1, 1, 0, 2, "2.0.0", "1.9.0", 1, "http://update.test",
                1, "search books", 1, "http://html.test", 0, 0, 1, 0);
        AppPreferences.saveAppIdentity("code-1", "key-1");
        ThemePreferences.saveTheme(0xFF112233, "");
        VVPApplication app = VVPApplication.instance;
        // Fresh config and theme objects mean the asserted values can only come from what onCreate
        // reads back from the saved preferences, not from state left earlier in the run.
        app.appConfig = new VVPApplication.AppConfig();
        app.theme = new VVPApplication.Theme();

        // onCreate is called directly on the shared instance, and the assertions read the fields
        // it repopulated.
        app.onCreate();

        assertEquals(3, app.appConfig.appType);
        assertEquals("2.0.0", app.appConfig.forceUpdateVersion);
        assertEquals("http://html.test", app.appConfig.webHost);
        assertEquals("key-1", app.appConfig.appKey);
        assertEquals(0xFF112233, app.theme.backgroundColor);
    }
}
