package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.OrderResult;
import com.bravano.vvportal.viewer.activity.BookActivity;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The member from the Me tab: signing out for good, the purchases made on another device, a
 * session ended by a sign-in elsewhere and a QQ sign-in of a member signed in elsewhere; what the
 * member reads whole: a member-free book, the books of a series bought with a code, a book bought
 * from the viewer's Buy.
 */
public class MemberTest extends FromStart {

    @Test
    public void aMemberSignedOutStaysOutAfterARestartAndTheShelfIsTheGuests() throws Exception {
        Activity store = startApp();
        signIn(store);
        shelve(store, "Gulls at Dawn");
        View shelf = store.findViewById(R.id.rv_mine);
        tap(shown(store), "Downloads");
        row(shelf, "Gulls at Dawn");

        tap(shown(store), "Me");
        tap(shown(store), "Sign out");
        // Waits for the signed-out Me tab before it checks the shelf.
        waitFor(() -> find(shown(store), "Guest") != null);
        tap(shown(store), "Downloads");
        waitFor(() -> find(shelf, "Gulls at Dawn") == null);

        // The app's own work done, as a user restarts it later.
        waitFor(() -> ((ThreadPoolExecutor) VVPApplication.instance.executor).getActiveCount() == 0);
        // A second start in the same process, after the executor is idle, so no sign-out work is
        // still running.
        Activity again = startApp();
        tap(shown(again), "Me");
        waitFor(() -> find(shown(again), "Sign in") != null);
        assertNull(find(shown(again), "Demo Reader"));
    }

    @Test
    public void thePurchasesMadeOnAnotherDeviceShowAtSignIn() throws Exception {
        // Signs in on the other device first; its token from user.user_login_token authorizes the
        // next request.
        String token = otherDevice("72920", new JSONObject().put("account", "reader@example.com").put("password", "harbor123"),
                "other-device").getJSONObject("user").getString("user_login_token");
        // The code is redeemed before this app starts, so only the sign-in here can bring the
        // purchase in.
        otherDevice("72928", new JSONObject().put("code", "LIGHT-7K2Q"), token);

        Activity store = startApp();
        signIn(store);
        row(store.findViewById(R.id.rv_profile_purchase), "The Lighthouse Keeper");
    }

    @Test
    public void aSessionEndedBySigningInElsewhereSignsTheMemberOutHere() throws Exception {
        Activity store = startApp();
        signIn(store);
        shelve(store, "Gulls at Dawn");
        // Signs in to the same account elsewhere. Only the next request from here, made by My
        // services, shows the session has ended.
        otherDevice("72920", new JSONObject().put("account", "reader@example.com").put("password", "harbor123"), "other-device");

        tap(shown(store), "Me");
        tap(shown(store), "My services");
        waitFor(() -> find(shown(store), "Guest") != null);
        // Closes the services page so the bottom tabs can be reached again.
        closePage(store);
        tap(shown(store), "Downloads");
        waitFor(() -> find(store.findViewById(R.id.rv_mine), "Gulls at Dawn") == null);
    }

    @Test
    public void aQqUserGivingAMembersPhoneOrSignedInElsewhereIsNotSignedIn() throws Exception {
        Activity store = startApp();
        tap(shown(store), "Me");
        tap(shown(store), "Sign in");
        View form = dialog(store, "FRAG_LOGIN_DIALOG");
        tap(form, "QQ");
        View bind = form.findViewById(R.id.btn_login_bind);
        // The bind button is used only once the QQ step has shown and enabled it.
        waitFor(() -> bind.getVisibility() == View.VISIBLE && bind.isEnabled());
        // The reader's phone: no code sent to it shows it is this user's.
        ((EditText) form.findViewById(R.id.et_login_phone)).setText("5550100");
        click(bind);
        waitFor(() -> find(form, "Sign-in failed (0).") != null);

        // The same QQ user bound to a new phone and signed in on another device.
        otherDevice("72922", new JSONObject().put("thirdUserToken", VVPApplication.instance.thirdUser.loginToken)
                .put("pn", "5550188"), "other-device");
        tap(form, "QQ");
        waitFor(() -> find(form, "Sign-in failed (1216).") != null);
        assertNotNull(find(shown(store), "Guest"));
    }

    @Test
    public void aMemberFreeBookOpensWholeForAMember() throws Exception {
        Activity store = startApp();
        signIn(store);
        BookActivity viewer = read(store, "The Lighthouse Keeper");
        // 24 pages means the whole book is open to a member.
        assertEquals("1 / 24", pageNumber(viewer));
    }

    @Test
    public void theBooksOfASeriesBoughtWithACodeOpenWhole() throws Exception {
        Activity store = startApp();
        signIn(store);
        tap(shown(store), "Activation code");
        waitFor(() -> store.findViewById(R.id.et_simple_dialog) != null);
        ((EditText) store.findViewById(R.id.et_simple_dialog)).setText("TALES-9F4M");
        tap(shown(store), "OK");
        row(store.findViewById(R.id.rv_profile_purchase), "Harbor Tales");

        BookActivity viewer = read(store, "Fog over the Pier");
        // 20 pages: the whole book, where a reader who has not bought it sees 6 (see the next
        // test).
        assertEquals("1 / 20", pageNumber(viewer));
    }

    @Test
    public void buyInTheViewerOrdersTheBookAndAPaidOrderOpensItWhole() throws Exception {
        Activity store = startApp();
        signIn(store);
        BookActivity viewer = read(store, "Fog over the Pier");
        assertEquals("1 / 6", pageNumber(viewer));
        // Listens before Buy, so the order's broadcast cannot arrive unheard; next() then returns
        // it.
        listen("PAY_BC_GET_ORDER_INFO_SUCCESS");
        View pay = buy(viewer);
        assertEquals("Fog over the Pier", ((TextView) pay.findViewById(R.id.tv_pay_name)).getText().toString());
        click(pay.findViewById(R.id.btn_pay));
        // The order number comes from the broadcast and is used to mark the order paid on the
        // server.
        OrderResult order = (OrderResult) next().getSerializableExtra("KEY_PAY_ENTITY");
        waitFor(() -> viewer.getFragmentManager().findFragmentByTag("FRAG_PAY") == null);
        assertEquals("Your order is placed.", ShadowToast.getTextOfLatestToast());

        // Paid with the payment provider, then bought again: the order comes back paid.
        assertTrue(server.markOrderPaid(order.orderNo));
        click(buy(viewer).findViewById(R.id.btn_pay));
        // The viewer opened again after the paid order. It is polled until it shows 20 pages.
        BookActivity whole = (BookActivity) nextScreen();
        waitFor(() -> whole.bookState != null && "1 / 20".equals(pageNumber(whole)));
        assertEquals("The purchase is complete.", ShadowToast.getTextOfLatestToast());
    }

    // From the feed, the book's cover in "Read next" and Read on its detail: the viewer on its page.
    private BookActivity read(Activity store, String title) throws InterruptedException {
        tap(shown(store), "Featured");
        click(row(row(shown(store), "Read next"), title));
        tap(shown(store), "Read");
        // The first screen started after Read is passed over. The second is the viewer.
        nextScreen();
        BookActivity viewer = (BookActivity) nextScreen();
        waitFor(() -> viewer.bookState != null && !pageNumber(viewer).isEmpty());
        return viewer;
    }

    // A tap on the page shows the bars; their Buy, the pay dialog.
    private static View buy(BookActivity viewer) throws InterruptedException {
        View pages = viewer.findViewById(R.id.gv_viewer_gesture);
        long down = SystemClock.uptimeMillis();
        // A tap in the middle of the 1080 px wide page. Down and up are 50 ms apart, so it is a
        // tap and not a long press.
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 540, 900, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 540, 900, 0));
        waitFor(() -> viewer.findViewById(R.id.btn_buy).isShown());
        click(viewer.findViewById(R.id.btn_buy));
        return dialog(viewer, "FRAG_PAY");
    }

    private static String pageNumber(BookActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.pageNumber)).getText().toString();
    }

    // A book put on the shelf from its detail in the store's feed.
    private void shelve(Activity store, String title) throws InterruptedException {
        ViewGroup pages = (ViewGroup) store.findViewById(R.id.fl_book_store_page);
        tap(shown(store), "Featured");
        tap(shown(store), title);
        waitFor(() -> pages.getChildCount() > 0 && store.findViewById(R.id.btn_book_detail_action).isEnabled());
        click(store.findViewById(R.id.btn_book_detail_shelf));
        closePage(store);
    }

    // A request of another device to the server, with that device's token; the answer.
    private JSONObject otherDevice(String code, JSONObject data, String token) throws Exception {
        // The request's data is URL-encoded JSON. The answer is either plain JSON or Base64 of
        // deflated JSON, told apart by a leading "{".
        String body = new String(new URL(server.baseUrl() + "/?X-F=" + code + "&X-TK=" + token + "&X-DT="
                + URLEncoder.encode(data.toString(), "UTF-8")).openStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(body.startsWith("{") ? body : new String(new InflaterInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(body))).readAllBytes(), StandardCharsets.UTF_8));
    }
}
