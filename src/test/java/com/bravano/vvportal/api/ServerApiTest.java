/*
 * Robolectric tests that start requests through ServerApi the way the app's screens do and then
 * check what was stored, broadcast or changed. start registers one receiver for the actions in
 * ACTIONS, which collects every matching broadcast into received, and opens both databases. Each
 * test starts work and then calls await, which polls with waitFor until one of the named
 * broadcasts has arrived. The helpers depend on each other: order needs a signed-in member from
 * signIn and the sale periods that fetchBook stores. stop waits until the application's executor
 * is idle before it closes the databases.
 */
package com.bravano.vvportal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.bookops.LoginBroadcaster;
import com.bravano.vvportal.bookops.PageDataLoader;
import com.bravano.vvportal.bookops.WithServer;
import com.bravano.vvportal.database.AppIdentityProvider;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.OrderResult;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Requests through ServerApi against the stand-in server, made as the app's callers make them,
 * and their parsed results in the databases, the preferences and the application.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends WithServer {
    /**
     * Sent as relOtherAppId and used as the target app id, so isCacheExpiredWithRange must be
     * asked with this same value to see the stamp that loadPage writes.
     */
    private static final int APP_ID = 1526448599;
    /**
     * Only broadcasts with these actions reach received, so an await on any other action could
     * never find it.
     */
    private static final String[] ACTIONS = {"page_data_success_t", "page_data_fail_t", "update_not_exist_item_success",
            "login_worker_success", "login_worker_fail", "PAY_BC_GET_ORDER_INFO_SUCCESS", "PAY_BC_GET_ORDER_INFO_FAIL",
            "PAY_BC_PAY_SUCCESS"};

    /**
     * Opened in start and closed in stop, so each test gets both connections, and the repository
     * loaders read from both.
     */
    private DbConnection c;
    private DbConnection2 c2;
    /**
     * Kept in arrival order, so find returns the oldest matching intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void start() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // Registered before any request is sent, so no answer broadcast can arrive unseen.
        BroadcastSender.registerReceiver(receiver, filter);
        c = DbConnectionManager.getInstance().openDatabase();
        c2 = DbConnectionManager2.getInstance().openDatabase();
    }

    @After
    public void stop() throws InterruptedException {
        // Background saves finish before the databases close, so none reaches the next test's.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) VVPApplication.instance.executor;
        // Without this wait a parser still saving on the executor could write into a closed
        // database or into the next test's data.
        waitFor(() -> executor.getActiveCount() == 0);
        BroadcastSender.unregisterReceiver(receiver);
        // Closed in the reverse of the order opened in start.
        DbConnectionManager2.getInstance().closeDatabase();
        DbConnectionManager.getInstance().closeDatabase();
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    // The first of the given broadcasts to arrive; the list is cleared for the next wait.
    private Intent await(String... actions) throws InterruptedException {
        // A one-element array, because the lambda can only change a captured variable through it.
        Intent[] got = new Intent[1];
        waitFor(() -> {
            for (String action : actions) {
                // Once set, got[0] is kept, and actions are checked in argument order; if a
                // success and a fail broadcast both arrived before one poll, the one named first
                // wins.
                got[0] = got[0] != null ? got[0] : find(action);
            }
            return got[0] != null;
        });
        // Everything is cleared, including broadcasts that did not match, so the next await only
        // sees newer intents.
        received.clear();
        return got[0];
    }

    // A channel page as BookListFragment.loadBookData asks for it (per-page cache, type -2).
    private void loadPage(int pageDataId) {
        // For a special app code the id is just the page, such as "1"; otherwise it is prefixed
        // with the user's appId, such as "7,1" for appId 7 and page 1.
        String channelAppId = AppTypeCheck.isSpecialCode(APP_ID) ? String.valueOf(pageDataId)
                : VVPApplication.instance.user.appId + "," + pageDataId;
        ServerApi.requestPageData("_t", channelAppId, APP_ID, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> head) {
                // The type -2 matches the apiId that the tests pass to isCacheExpiredWithRange.
                PageDataLoader.getInstance().loadPage(result, -2, pageDataId, APP_ID, "_t");
            }

            @Override
            public void onFailure(Throwable error) {
                // A transport failure becomes an AssertionError rather than a wait that sees no
                // broadcast.
                throw new AssertionError(error);
            }
        });
    }

    // Signs in as LoginFormFragment does; the broadcast that answers it.
    private Intent signIn(String account, String password) throws InterruptedException {
        // login comes from WithServer; the answer is one of the two login broadcasts.
        login(account, password);
        return await("login_worker_success", "login_worker_fail");
    }

    // A book missing locally is fetched (72904) and stored, as DataWorker recovers it.
    private void fetchBook(int bookId, String identifier) throws InterruptedException {
        // False means the book was not stored yet and a fetch was started, so the broadcast
        // awaited next belongs to this fetch.
        assertFalse(DataWorker.existsOrRecover(c, bookId, 1, 7, "harbor", identifier, null, true));
        // The broadcast must name the same book that was asked for.
        assertEquals(bookId, await("update_not_exist_item_success").getIntExtra("bundle_key_item_id", 0));
    }

    // An order for a book's period, with PayHelper.startPay's arguments as it uses them.
    private Intent order(Activity host, int bookId, String identifier, BookTag period) throws InterruptedException {
        PayHelper.startPay(host.getFragmentManager(), "pay", 1, VVPApplication.instance.user.id, identifier, 1, 7,
                "harbor", bookId, period, "a book", "", "", "", 1);
        // PAY_BC_PAY_SUCCESS is the answer once the server holds the order as paid, as the order
        // test shows.
        return await("PAY_BC_GET_ORDER_INFO_SUCCESS", "PAY_BC_GET_ORDER_INFO_FAIL", "PAY_BC_PAY_SUCCESS");
    }

    private int alipayStatus(String orderNo) {
        Cursor cursor = c.query("alipay", new String[]{"pay_status", "member_id", "id"}, "order_no =?",
                new String[]{orderNo}, null, null, null);
        try {
            // If no row exists, the failure message names the order number.
            assertTrue("order row " + orderNo, cursor.moveToFirst());
            // The row must belong to the member who is signed in.
            assertEquals(VVPApplication.instance.user.id, cursor.getInt(1));
            // The pay_status: 0 while unpaid and 2 once paid, in these tests.
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aChannelPageIsStoredAsChannelRowsWithTheirSeries() throws Exception {
        // No time is stored yet for page 1, so last stays 0 and the page counts as expired.
        assertTrue(ServerApi.isCacheExpiredWithRange(c, -2, 1, APP_ID));

        loadPage(1);
        // Awaiting the fail action as well makes a failed load show up as a wrong action.
        assertEquals("page_data_success_t", await("page_data_success_t", "page_data_fail_t").getAction());

        ArrayList<Channel> channels = LocalDataRepository.getInstance().loadChannelsByApp(c, c2, 1, APP_ID);
        assertEquals(4, channels.size());
        // channel_order DESC: "Courses" (order 4), "Read next" (3), "New series" (2), then "This week"
        assertEquals("New series", channels.get(2).thumb);
        assertEquals(3, channels.get(2).series.size());
        assertEquals("This week", channels.get(3).thumb);
        assertEquals(201, channels.get(3).series.get(0).id);
        // A successful load stamps the page's time, so it is fresh for the length of the interval.
        assertFalse(ServerApi.isCacheExpiredWithRange(c, -2, 1, APP_ID));
    }

    @Test
    public void aBookDetailIsStoredWithItsSalePeriod() throws Exception {
        // The book must be absent first, so the stored detail can only come from the fetch.
        assertNull(LocalDataRepository.getInstance().loadBookOnly(c, c2, 1002));

        fetchBook(1002, "fog-over-the-pier");

        BookItem book = LocalDataRepository.getInstance().loadBookOnly(c, c2, 1002);
        assertEquals("Fog over the Pier", book.itemTitle);
        ArrayList<BookTag> periods = BookDao.getInstance().loadTags(c, 1002, 1);
        assertEquals(1, periods.size());
        assertEquals(365, periods.get(0).usePeriod);
        // The period is stored as purchase state 1 before any order is made.
        assertEquals(1, periods.get(0).purchaseState);
    }

    @Test
    public void aLoginSavesTheMemberAndMakesItTheCurrentUser() throws Exception {
        Intent answer = signIn("reader@example.com", "harbor123");

        assertEquals("login_worker_success", answer.getAction());
        // A success carries 1 as its worker data.
        assertEquals(1, answer.getIntExtra("key_worker_data", 0));
        AppInfo user = VVPApplication.instance.user;
        assertEquals(501, user.id);
        assertEquals("Demo Reader", user.nickname);
        // The member row is saved in the background, so the test waits for it before reading it.
        waitFor(() -> AppIdentityProvider.getInstance().loadAppInfo(c)[0] != null);
        assertEquals(501, AppIdentityProvider.getInstance().loadAppInfo(c)[0].id);
    }

    @Test
    public void aWrongPasswordComesBackAsItsErrorCodeAndLeavesTheGuestSignedIn() throws Exception {
        Intent answer = signIn("reader@example.com", "wrong");

        // The status as LoginFormFragment reads it: the server's error code (1102) in place of 1.
        int status = "login_worker_success".equals(answer.getAction())
                ? answer.getIntExtra("key_worker_data", 0) : answer.getIntExtra("key_worker_error_code", 0);
        assertEquals(1102, status);
        // A failed sign-in leaves the guest, with id 0, as the current user.
        assertEquals(0, VVPApplication.instance.user.id);
        assertNull(AppIdentityProvider.getInstance().loadAppInfo(c)[0]);
    }

    @Test
    public void anOrderStaysUnpaidUntilTheServerIsToldItWasPaid() throws Exception {
        signIn("reader@example.com", "harbor123");
        fetchBook(1002, "fog-over-the-pier");
        // The period comes from the rows that fetchBook stored, so its id matches the purchase
        // state read later.
        BookTag period = BookDao.getInstance().loadTags(c, 1002, 1).get(0);
        // A real Activity supplies the fragment manager that startPay needs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Intent placed = order(host, 1002, "fog-over-the-pier", period);
        assertEquals("PAY_BC_GET_ORDER_INFO_SUCCESS", placed.getAction());
        OrderResult result = (OrderResult) placed.getSerializableExtra("KEY_PAY_ENTITY");
        assertEquals(0, result.payStatus);
        assertEquals(3.5, result.price, 0);
        assertEquals(0, alipayStatus(result.orderNo));
        // An unpaid order leaves purchases needing a sync for member 501.
        assertTrue(BookDao.getInstance().needsPurchaseSync(c, 501));

        // Asking again does not make it paid: a second unpaid order.
        Intent again = order(host, 1002, "fog-over-the-pier", period);
        assertEquals("PAY_BC_GET_ORDER_INFO_SUCCESS", again.getAction());
        // Each request creates a new order number, and the period's purchase state stays at 1.
        assertNotEquals(result.orderNo, ((OrderResult) again.getSerializableExtra("KEY_PAY_ENTITY")).orderNo);
        assertEquals(1, BookDao.getInstance().getPurchaseState(c, period.id));

        // server is inherited from WithServer; after this, the next order request for the same
        // period is answered as paid.
        assertTrue(server.markOrderPaid(result.orderNo));
        Intent paid = order(host, 1002, "fog-over-the-pier", period);
        assertEquals("PAY_BC_PAY_SUCCESS", paid.getAction());
        assertEquals(2, ((OrderResult) paid.getSerializableExtra("KEY_PAY_ENTITY")).payStatus);
        // The first order's row changes from 0 to 2, although a third request is the one that
        // returns the paid answer.
        assertEquals(2, alipayStatus(result.orderNo));
        assertEquals(2, BookDao.getInstance().getPurchaseState(c, period.id));
    }

    @Test
    public void anUnknownPageTakesTheFailPathAndStoresNothing() throws Exception {
        loadPage(99);

        Intent answer = await("page_data_success_t", "page_data_fail_t");
        assertEquals("page_data_fail_t", answer.getAction());
        // The default -1 shows that the fail broadcast really carries error code 0.
        assertEquals(0, answer.getIntExtra("key_worker_error_code", -1));
        assertTrue(LocalDataRepository.getInstance().loadChannelsByApp(c, c2, 99, APP_ID).isEmpty());
        // A failed load writes no time stamp, so page 99 stays expired.
        assertTrue(ServerApi.isCacheExpiredWithRange(c, -2, 99, APP_ID));
    }

    @Test
    public void theGuestCannotOrderAndNoOrderRowIsKept() throws Exception {
        // There is no signIn, so the order is made as the guest.
        fetchBook(1001, "lighthouse-keeper");
        BookTag period = BookDao.getInstance().loadTags(c, 1001, 1).get(0);

        Intent answer = order(Robolectric.buildActivity(Activity.class).setup().get(), 1001, "lighthouse-keeper", period);

        assertEquals("PAY_BC_GET_ORDER_INFO_FAIL", answer.getAction());
        Cursor cursor = c.query("alipay", null, null, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void anAnswerThatIsAnHtmlPageIsRejectedBeforeDecoding() {
        // Empty headers: the HTML check fails before any key header is needed.
        Map<String, String> headers = new HashMap<>();
        try {
            ResponseParser.fetchPayload(headers, "<html><div>Bad gateway</div></html>");
            throw new AssertionError("no IOException");
        } catch (IOException e) {
            assertEquals("service error", e.getMessage());
        }
    }

    @Test
    public void aCertificateFailureIsSentAgainOnceAndStaysOnHttps() {
        VVPApplication.instance.setServerUrl("https://books.example/api");
        assertEquals("https://books.example/api", ServerApi.url());

        // handleCertificateError walks the cause chain, so an SSLHandshakeException inside an
        // IOException counts; this relies on isRequestSsl being true when the test starts.
        assertTrue(ServerApi.handleCertificateError(new IOException(new SSLHandshakeException("bad cert"))));
        // The base URL keeps https after the flag is turned off.
        assertEquals("https://books.example/api", ServerApi.url());
        assertFalse(AppPreferences.isRequestSsl());
        // The flag is already off, so a second certificate failure gets no retry.
        assertFalse(ServerApi.handleCertificateError(new SSLHandshakeException("bad cert")));
        // No TLS failure appears in the cause chain, so the answer is false and the flag is not
        // changed.
        assertFalse(ServerApi.handleCertificateError(new IOException("timeout")));
    }
}
