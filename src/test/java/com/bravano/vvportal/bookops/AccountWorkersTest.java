/*
 * Runs the account workers against the server started by WithServer. Each test first registers the
 * actions it expects with listen, then sends a request through login, register or LoginBroadcaster
 * directly, and reads the broadcasts in arrival order with next. The assertions look at the
 * key_worker_data and key_worker_flag extras and at VVPApplication.instance.user, which is the
 * guest with id 0 until a login succeeds.
 */
package com.bravano.vvportal.bookops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login, logout and registration: each request answered by the stand-in server and handed to its
 * worker, which broadcasts the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWorkersTest extends WithServer {

    @Test
    public void loginMakesTheReaderTheCurrentMember() throws Exception {
        listen("login_worker_success", "login_worker_fail");
        login("reader@example.com", "harbor123");

        Intent answer = next();
        assertEquals("login_worker_success", answer.getAction());
        // key_worker_data is 1 on success; the failing cases below expect the server's own code in
        // this extra instead.
        assertEquals(1, answer.getIntExtra("key_worker_data", 0));
        assertEquals("reader@example.com", answer.getStringExtra("key_login_account"));
        assertEquals(501, VVPApplication.instance.user.id);
        assertEquals("Demo Reader", VVPApplication.instance.user.nickname);
    }

    @Test
    public void logoutBringsTheGuestBack() throws Exception {
        VVPApplication app = VVPApplication.instance;
        // The guest is saved as defaultAppInfo before signing in, so putting it back as
        // ProfileFragment does gives the id 0 checked at the end.
        app.defaultAppInfo = app.user;
        listen("login_worker_success", "logout_success");
        login("reader@example.com", "harbor123");
        // Consumes the login broadcast so the next call to next returns the logout one.
        next();

        // As ProfileFragment signs out.
        app.user = app.defaultAppInfo;
        LoginBroadcaster.logout();

        assertEquals("logout_success", next().getAction());
        assertEquals(0, app.user.id);
    }

    @Test
    public void registrationWithAnEmptyPasswordIsRefused() throws Exception {
        listen("register_one_success", "register_one_fail");
        register("new.reader@example.com", "");

        // The worker reports the server's code on its success action; the receiver reads it.
        Intent answer = next();
        assertEquals("register_one_success", answer.getAction());
        assertEquals(1100, answer.getIntExtra("key_worker_data", 0));
        assertEquals(40, answer.getIntExtra("key_worker_flag", 0));
    }

    @Test
    public void aRegisteredAccountCanSignInAndCannotRegisterTwice() throws Exception {
        listen("register_one_success", "login_worker_success");
        register("new.reader@example.com", "tide42");
        assertEquals(1, next().getIntExtra("key_worker_data", 0));
        // The same account a second time: the first answer carried 1, this one carries the
        // server's 1103.
        register("new.reader@example.com", "tide42");
        assertEquals(1103, next().getIntExtra("key_worker_data", 0));

        login("new.reader@example.com", "tide42");
        assertEquals(1, next().getIntExtra("key_worker_data", 0));
        // The member now signed in is the one just registered, not the earlier reader.
        assertEquals("new.reader@example.com", VVPApplication.instance.user.account);
    }

    @Test
    public void aWrongPasswordKeepsTheGuestAndReportsTheServersCode() throws Exception {
        listen("login_worker_success", "login_worker_fail");
        login("reader@example.com", "wrong");

        Intent answer = next();
        assertEquals(1102, answer.getIntExtra("key_worker_data", 0));
        assertEquals(0, VVPApplication.instance.user.id);
    }

    @Test
    public void aLoginAskedForByTheViewerIsRoutedToItOnce() throws Exception {
        VVPApplication app = VVPApplication.instance;
        listen("login_success", "viewer_login_success");
        // With loginFromViewer set, the first broadcastLogin goes out as viewer_login_success and
        // clears the flag, so the second is a plain login_success; viewerLoggedIn is left false.
        app.loginFromViewer = true;

        LoginBroadcaster.broadcastLogin();
        LoginBroadcaster.broadcastLogin();

        assertEquals("viewer_login_success", next().getAction());
        assertEquals("login_success", next().getAction());
        assertFalse(app.loginFromViewer);
        assertFalse(app.viewerLoggedIn);
    }

    // A registration as a form would send it, its answer handed to the registration worker
    // (flag 40, step one).
    private static void register(String account, String password) {
        // A failed request is only printed, so nothing is broadcast and next gives up once
        // waitFor's 1200 rounds of 25 ms (about 30 s) have passed.
        ServerApi.register("register", account, password, new ResponseCallback() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                RegisterResultBroadcaster.runRegisterOne(40, response, headers);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }
}
