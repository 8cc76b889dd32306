/*
 * Tests the two database connection managers and stores built on them. Nested opens of the first
 * manager return one shared connection that stays usable until the last close, after which the
 * next open gives a new one; the second manager's schema is checked through sqlite_master. Member
 * and guest identities are saved and cleared through AppIdentityProvider, and channel names held
 * in the theme preferences are moved into the database. One test swaps RxJava's io scheduler, so
 * tearDown resets the plugins after each test.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.db.schema.SeriesChannelNameSchema;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.startup.ThemePreferences;

import java.lang.reflect.Field;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @After
    public void tearDown() {
        // Undoes the io scheduler handler set in the channel test, so no later test runs its io
        // work on the calling thread.
        RxJavaPlugins.reset();
    }

    private int count(Cursor c) {
        // Closes the cursor after counting so the helper can wrap a query inline.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void nestedOpensShareOneConnectionAndBothSchemasAreCreated() {
        DbConnectionManager m = DbConnectionManager.getInstance();
        DbConnection outer = m.openDatabase();
        // A nested open returns the very same connection object.
        assertSame(outer, m.openDatabase());
        m.closeDatabase();
        // still open for the outer caller: api_request is seeded with ten ids
        assertEquals(10, count(outer.rawQuery("SELECT * FROM api_request", null)));
        // The second close matches the first open and releases the connection, so the next open
        // yields a new object.
        m.closeDatabase();
        DbConnection again = m.openDatabase();
        assertNotSame(outer, again);
        m.closeDatabase();

        DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();
        try {
            for (String table : new String[]{"book_info", "download_info", "epubx_compute_record",
                    "epubx_font_info", "question", "check_status", "answer", "member_answer"}) {
                assertEquals(table, 1, count(c2.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})));
            }
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    @Test
    public void signedInMemberAndGuestAreKeptApartAndCarryTheAppIdentity() {
        DbConnection c = DbConnectionManager.getInstance().openDatabase();
        try {
            AppIdentityProvider p = AppIdentityProvider.getInstance();
            // App-wide settings that loadAppInfo merges into the member read back below.
            p.saveAppConfig(c, 3, "app-7", 42, "co-42", "coins", "", "");
            p.saveUser(c, new AppInfo(5, 2, 1, 0L, 0, "guest", "", "", "", "", "", "", 1, 1, 1L));
            p.saveAppInfo(c, new AppInfo(9, 1, 2, 0L, 12.5, "u9", "tok", "Ann", "ann", "555", "a@b", "", 3, 1, 2L));

            // Slot 0 is the signed-in member carrying the saved app identifier and company id,
            // slot 1 the guest.
            AppInfo[] both = p.loadAppInfo(c);
            assertEquals(9, both[0].id);
            assertEquals("Ann", both[0].nickname);
            assertEquals("app-7", both[0].appIdentifier);
            assertEquals(42, both[0].companyId);
            assertEquals(5, both[1].id);

            // Clears the member only; the guest row stays.
            p.resetUserData(c);
            both = p.loadAppInfo(c);
            assertNull(both[0]);
            assertEquals(5, both[1].id);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
        }
    }

    // ThemePreferences keeps the preferences of the first application the test JVM created.
    private SharedPreferences themePrefs() throws Exception {
        // Reads the private static preferences field, so the test writes to the same store
        // ThemePreferences reads from.
        Field f = ThemePreferences.class.getDeclaredField("prefs");
        f.setAccessible(true);
        return (SharedPreferences) f.get(null);
    }

    @Test
    public void channelNamesKeptInPreferencesMoveIntoTheDatabase() throws Exception {
        // Trampoline runs io-scheduled work on the calling thread, so work initDatabase schedules
        // there is done when it returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // commit writes synchronously, so the value is in place before the move starts.
        themePrefs().edit().putString("page_name12", "Kids").commit();

        SeriesChannelNameSchema.initDatabase();

        DbConnection c = DbConnectionManager.getInstance().openDatabase();
        try {
            // The 12 from the key "page_name12" is the channel the name is read back under.
            assertEquals("Kids", SeriesChannelNameDao.getChannelName(c, 12, 1526448599));
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
        }
        // The moved key is removed from the preferences.
        assertFalse(themePrefs().contains("page_name12"));
    }
}
