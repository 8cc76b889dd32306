/*
 * Exercises QQ sign-in, the Me tab and the message list. The QQ tests hand ThirdLoginHelper a
 * built SDK result whose openid alone decides whether the member must bind a phone or is signed
 * in. The screen tests start the app, sign in through the Me tab's login dialog with signInFromMe,
 * then tap through dialogs and wait on their text. The message test signs in, requests the list
 * for member 501, lets WorkerResultBroadcaster store it, and reads it back from the two local
 * databases.
 */
package com.bravano.vvportal.bookops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.FromStart;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.holder.item.ObjectHolder;
import com.bravano.vvportal.model.Announcement;
import com.tencent.tauth.Tencent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * QQ login, the member's details and purchases in the Me tab, and the message list, each answered
 * by the stand-in server and handed to the app's own worker.
 */
public class ThirdPartyAndProfileTest extends FromStart {

    @Test
    public void aNewQqUserIsAskedToBindAPhone() throws Exception {
        listen("third_login_success", "third_login_bind_pn", "third_login_fail");
        // An openid with no bound phone, so the worker broadcasts third_login_bind_pn and fills
        // thirdUser rather than user.
        ThirdLoginHelper.loginWithQq(new Tencent(), qqResult("0F3E2D1C4B5A69788796A5B4C3D2E1F0"));

        assertEquals("third_login_bind_pn", next().getAction());
        assertEquals("0F3E2D1C4B5A69788796A5B4C3D2E1F0", VVPApplication.instance.thirdUser.loginToken);
        assertEquals("QQD2E1F0", VVPApplication.instance.thirdUser.nickname);
    }

    @Test
    public void aBoundQqUserIsSignedIn() throws Exception {
        listen("third_login_success", "third_login_bind_pn", "third_login_fail");
        ThirdLoginHelper.loginWithQq(new Tencent(), qqResult("6A1F0C9B2E7D4A3C8B5E0F1D2C3B4A59"));

        assertEquals("third_login_success", next().getAction());
        // A bound openid signs in the same member 501 as the e-mail login, whose account here is
        // the phone number.
        assertEquals(501, VVPApplication.instance.user.id);
        assertEquals("5550100", VVPApplication.instance.user.account);
    }

    @Test
    public void theMemberChangesTheNameAndProvinceInMyDetails() throws Exception {
        Activity store = signInFromMe();
        View root = shown(store);
        tap(root, "My details");
        // The details list must be loaded before its province entry can be tapped. Choosing it
        // must show a message ending in that province before the name is typed into the dialog's
        // field.
        waitFor(() -> find(root, "河北") != null);
        tap(root, "河北");
        waitFor(() -> messageShown(store).endsWith("Province: 河北"));
        ((EditText) store.findViewById(R.id.et_simple_dialog)).setText("Harbor Reader");
        tap(root, "OK");

        TextView header = (TextView) store.findViewById(R.id.tv_profile_name);
        waitFor(() -> "Harbor Reader".contentEquals(header.getText()));
        // Reopening My details shows the stored profile: the new name, the same account, phone and
        // mail, and the province picked above.
        tap(root, "My details");
        waitFor(() -> store.findViewById(R.id.tv_simple_dialog_message) != null);
        assertEquals("Name: Harbor Reader\nAccount: reader@example.com\nPhone: 5550100\nMail: reader@example.com\nProvince: 河北",
                messageShown(store));
    }

    @Test
    public void aCodeActivatedInTheMeTabShowsItsBookAmongThePurchases() throws Exception {
        Activity store = signInFromMe();
        View root = shown(store);
        tap(root, "Activation code");
        waitFor(() -> store.findViewById(R.id.et_simple_dialog) != null);
        ((EditText) store.findViewById(R.id.et_simple_dialog)).setText("LIGHT-7K2Q");
        tap(root, "OK");

        // After OK, the purchases list in the Me tab must hold a row for the book the code
        // unlocks, and that row offers Download.
        View purchases = store.findViewById(R.id.rv_profile_purchase);
        View bought = row(purchases, "The Lighthouse Keeper");
        assertNotNull(find(bought, "Download"));
    }

    @Test
    public void theMembersMessagesAreSavedAndReadBack() throws Exception {
        listen("login_worker_success", "personal_message_personal_success", "personal_message_personal_fail");
        login("reader@example.com", "harbor123");
        // Consumes the login broadcast, so the one read after the request is the worker's.
        next();

        // The list is kept under the member's id, as runSyncFinish asks for it.
        ServerApi.requestMessageList("test", 501, 0, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                WorkerResultBroadcaster.runPersonalRequest(result, 83, false, 501, 1);
            }

            @Override
            public void onFailure(Throwable error) {
                WorkerResultBroadcaster.broadcastPersonalFailure(0, 83);
            }
        });
        assertEquals("personal_message_personal_success", next().getAction());

        List<Announcement> saved;
        // Both databases are opened for the load and closed in reverse order in finally, so a
        // failing load still releases them.
        try {
            saved = LocalDataRepository.getInstance().loadMessages(DbConnectionManager.getInstance().openDatabase(),
                    DbConnectionManager2.getInstance().openDatabase(), 501, 1);
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
            DbConnectionManager.getInstance().closeDatabase();
        }
        assertEquals(2, saved.size());
        assertEquals("Your order", saved.get(0).annBody);
        assertEquals("Thank you for your purchase.", saved.get(0).annTitle);
        assertEquals("Welcome", saved.get(1).annBody);
    }

    // A fresh start, then the Me tab's sign-in as the reader.
    private Activity signInFromMe() throws Exception {
        Activity store = startApp();
        View root = shown(store);
        tap(root, "Me");
        tap(root, "Sign in");
        // The login form is a fragment tagged FRAG_LOGIN_DIALOG; its fields can only be reached
        // once it has been added.
        waitFor(() -> store.getFragmentManager().findFragmentByTag("FRAG_LOGIN_DIALOG") != null);
        View form = store.getFragmentManager().findFragmentByTag("FRAG_LOGIN_DIALOG").getView();
        ((EditText) form.findViewById(R.id.et_login_account)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.et_login_password)).setText("harbor123");
        click(form.findViewById(R.id.btn_login));
        // Sign-in is complete when the member's nickname, Demo Reader, appears on screen.
        waitFor(() -> find(root, "Demo Reader") != null);
        return store;
    }

    private static String messageShown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_simple_dialog_message)).getText().toString();
    }

    // A QQ sign-in result as the Tencent SDK hands it to the login screen.
    private static ObjectHolder qqResult(String openId) throws Exception {
        // ret is 0 and the openid is the one given; token and expiry are the same for every call,
        // so the openid is the only difference between the QQ tests.
        return new ObjectHolder(new JSONObject().put("ret", 0).put("openid", openId)
                .put("access_token", "A7C3E9F1B5D2").put("expires_in", "7776000"));
    }
}
