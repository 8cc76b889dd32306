/*
 * Drives the sign-in dialog in a bare Activity as a user would, typing into its fields and
 * clicking its buttons, with the server provided by WithServer. Replies arrive asynchronously, so
 * each step polls with waitFor until a view changes or the dialog's callback fills result. Success
 * is then checked on the application's global user, whose account is the registered address or the
 * bound phone.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.ThirdLoginHelper;
import com.bravano.vvportal.bookops.WithServer;
import com.bravano.vvportal.holder.item.ObjectHolder;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in dialog driven as a user would, against the stand-in server: registering an account
 * and signing in with it, binding a phone for a new QQ user, and the QQ button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest extends WithServer {
    /**
     * One-element array so the callback lambda in showForm can write to it; null means the
     * callback has not run yet.
     */
    private final Boolean[] result = new Boolean[1];

    @Test
    public void aRegisteredAccountSignsIn() throws Exception {
        View form = showForm();
        type(form, R.id.et_login_account, "tide.reader@example.com");
        type(form, R.id.et_login_password, "tide42");
        // Registers the typed account first; signing in waits until registration has finished.
        form.findViewById(R.id.btn_login_register).performClick();

        TextView state = (TextView) form.findViewById(R.id.tv_login_state);
        String registered = form.getContext().getString(R.string.login_registered);
        // The state line showing the registered text marks the server's reply.
        waitFor(() -> registered.contentEquals(state.getText()));

        form.findViewById(R.id.btn_login).performClick();
        waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        assertEquals("tide.reader@example.com", VVPApplication.instance.user.account);
    }

    @Test
    public void aNewQqUserBindsAPhoneAndIsSignedIn() throws Exception {
        View form = showForm();
        // The QQ SDK's result, as the login screen hands it on.
        ThirdLoginHelper.loginWithQq(new Tencent(), new ObjectHolder(new JSONObject().put("ret", 0)
                .put("openid", "0F8F781F69E26D34D3BF215948A5D17E").put("access_token", "A7C3E9F1B5D2")
                .put("expires_in", "7776000")));

        View bind = form.findViewById(R.id.btn_login_bind);
        // The bind button turning visible shows the server treated this QQ user as new.
        waitFor(() -> bind.getVisibility() == View.VISIBLE);
        type(form, R.id.et_login_phone, "5550177");
        bind.performClick();

        waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        // After binding, the user's account is the bound phone number.
        assertEquals("5550177", VVPApplication.instance.user.account);
    }

    @Test
    public void theQqButtonAsksANewQqUserForAPhone() throws Exception {
        View form = showForm();
        // The real button, with no prepared result, still reaches the bind step.
        form.findViewById(R.id.btn_login_qq).performClick();

        View bind = form.findViewById(R.id.btn_login_bind);
        waitFor(() -> bind.getVisibility() == View.VISIBLE);
        TextView state = (TextView) form.findViewById(R.id.tv_login_state);
        assertEquals(form.getContext().getString(R.string.login_bind_ask), state.getText().toString());
        // The token kept for the third-party user is 32 upper-case hex characters.
        assertTrue(VVPApplication.instance.thirdUser.loginToken.matches("[0-9A-F]{32}"));
    }

    private View showForm() throws InterruptedException {
        // setup takes the Activity through create, start and resume so it can host the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogHelper.showLoginDialog(activity.getFragmentManager(), "FRAG_LOGIN_DIALOG", false, false,
                success -> result[0] = success);
        // Runs the pending show transaction now, so the fragment and its view exist for the lookup
        // below.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN_DIALOG").getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
