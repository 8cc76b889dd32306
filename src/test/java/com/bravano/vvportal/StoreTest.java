package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.fragment.SecondaryChannelFragment;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.model.OrderResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * The store's jobs from the app's start, as a user taps them: the feed, a book's and a series'
 * detail, a category, a channel's "more" and a page a series leads to, buying, search and the
 * shelf; then the member's messages and services.
 */
public class StoreTest extends FromStart {

    @Test
    public void theFeedShowsChannelTitlesAndCoversSizedForThePhone() throws Exception {
        View feed = shown(startApp());
        waitFor(() -> find(feed, "New series") != null);
        assertNotNull(find(feed, "Read next"));
        // a channel shown without its title
        assertNull(find(feed, "This week"));
        int width = row(feed, "Gulls at Dawn").findViewById(R.id.iv_banner_slider_cover).getLayoutParams().width;
        assertTrue("cover " + width, width > 1080 / 5 && width < 1080 / 3);
        // a grid cell's title beside its cover is no narrow strip
        View course = row(feed, "Harbor Songs");
        View title = course.findViewById(R.id.tv_img_list_name);
        waitFor(() -> title.getWidth() > 0);
        int cover = course.findViewById(R.id.iv_img_list).getWidth();
        assertTrue("title " + title.getWidth() + " beside cover " + cover, title.getWidth() >= cover);
    }

    @Test
    public void aBooksDetailShowsItsTitleAuthorPriceAndIntro() throws Exception {
        Activity store = startApp();
        View detail = opens(store, () -> tap(shown(store), "Fog over the Pier"));
        waitFor(() -> find(detail, "Two friends lose their way between the boats.") != null);
        assertEquals("Fog over the Pier", text(detail, R.id.tv_page_title));
        assertEquals("Fog over the Pier", text(detail, R.id.tv_book_detail_name));
        assertEquals("Mara Quill", text(detail, R.id.tv_book_detail_subtitle));
        assertEquals("Price: 3.50", text(detail, R.id.tv_book_detail_price));
    }

    @Test
    public void aSeriesShowsItsNameIntroAndBooks() throws Exception {
        Activity store = startApp();
        View series = opens(store, () -> click(banners(row(shown(store), "New series")).get(0)));
        waitFor(() -> find(series, "Seeds and Soil") != null);
        assertEquals("Garden Science", text(series, R.id.tv_page_title));
        assertEquals("How plants grow, told for young readers.", text(series, R.id.tv_series_detail_desc));
        assertNotNull(find(series, "How Leaves Drink Light"));
    }

    @Test
    public void aSeriesOfType14OpensThePageItNames() throws Exception {
        Activity store = startApp();
        View page = opens(store, () -> click(banners(row(shown(store), "New series")).get(2)));
        waitFor(() -> find(page, "Long days") != null);
        assertNotNull(find(page, "Seeds and Soil"));
        assertTrue(store.getFragmentManager().findFragmentById(R.id.fl_book_store_page) instanceof SecondaryChannelFragment);
    }

    @Test
    public void aChannelsMoreListsItsBooks() throws Exception {
        Activity store = startApp();
        // the channel's books bound, then its More
        View channel = row(shown(store), "Read next");
        waitFor(() -> find(channel, "Gulls at Dawn") != null);
        View more = opens(store, () -> tap(channel, "More"));
        assertEquals("Read next", text(more, R.id.tv_page_title));
        assertNotNull(find(more, "The Lighthouse Keeper"));
        assertNotNull(find(more, "Gulls at Dawn"));
    }

    @Test
    public void aCategoryShowsItsBooksAndThoseOfTheSubCategoryPicked() throws Exception {
        Activity store = startApp();
        tap(shown(store), "Library");
        View category = opens(store, () -> click(row(shown(store), "Stories").findViewById(R.id.iv_category_img)));
        assertEquals("Stories", text(category, R.id.tv_page_title));
        waitFor(() -> find(category, "Gulls at Dawn") != null);
        assertNotNull(find(category, "Trail Notes"));

        tap(category, "Mountain stories");
        waitFor(() -> find(category, "Gulls at Dawn") == null);
        assertNotNull(find(category, "The Stone Hut"));
    }

    @Test
    public void aPaidBookIsOrderedStaysLockedUntilPaidThenOpens() throws Exception {
        Activity store = startApp();
        signIn(store);
        listen("pay_frag_get_book_success", "PAY_BC_GET_ORDER_INFO_SUCCESS");
        View series = opens(store, () -> click(banners(row(shown(store), "New series")).get(1)));
        View detail = opens(store, () -> tap(series, "The Stone Hut"));
        next();
        assertEquals("Buy", text(detail, R.id.btn_book_detail_action));
        click(detail.findViewById(R.id.btn_book_detail_action));
        View pay = dialog(store, "FRAG_PAY");
        assertEquals("The Stone Hut", text(pay, R.id.tv_pay_name));
        click(pay.findViewById(R.id.btn_pay));
        OrderResult order = (OrderResult) next().getSerializableExtra("KEY_PAY_ENTITY");
        // the server's detail after the order: unpaid, the book stays locked
        assertEquals("pay_frag_get_book_success", next().getAction());
        assertEquals("Buy", text(detail, R.id.btn_book_detail_action));

        assertTrue(server.markOrderPaid(order.orderNo));
        closePage(store);
        View paid = opens(store, () -> tap(series, "The Stone Hut"));
        waitFor(() -> paid.findViewById(R.id.btn_book_detail_action).isEnabled()
                && "Read".equals(text(paid, R.id.btn_book_detail_action)));
        click(paid.findViewById(R.id.btn_book_detail_action));
        Intent started;
        do {
            started = shadowOf(VVPApplication.instance).getNextStartedActivity();
        } while (!ViewerLoadingActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(1007, started.getIntExtra("KEY_BOOK_ID", -1));
    }

    @Test
    public void aSearchListsTheBooksFound() throws Exception {
        Activity store = startApp();
        String hint = store.getString(R.string.sts_19008);
        View search = opens(store, () -> click(all(shown(store), v -> v instanceof TextView
                && hint.equals(String.valueOf(((TextView) v).getHint())) && v.isShown()).get(0)));
        ((EditText) search.findViewById(R.id.et_search)).setText("heller");
        click(search.findViewById(R.id.btn_search));
        waitFor(() -> find(search, "The Stone Hut") != null);
        assertNotNull(find(search, "Trail Notes"));
        assertNull(find(search, "Gulls at Dawn"));
    }

    @Test
    public void aBookPutOnTheShelfIsShownThereAndRemoved() throws Exception {
        Activity store = startApp();
        View detail = opens(store, () -> tap(shown(store), "Gulls at Dawn"));
        waitFor(() -> detail.findViewById(R.id.btn_book_detail_action).isEnabled());
        click(detail.findViewById(R.id.btn_book_detail_shelf));
        closePage(store);

        tap(shown(store), "Downloads");
        View shelf = store.findViewById(R.id.rv_mine);
        View cell = row(shelf, "Gulls at Dawn");
        apart();
        cell.performLongClick();
        click(cell.findViewById(R.id.btn_bs_delete));
        waitFor(() -> find(shelf, "Gulls at Dawn") == null);
    }

    @Test
    public void aMembersMessagesLoadAndOneOpenedIsMarkedRead() throws Exception {
        Activity store = startApp();
        signIn(store);
        View messages = opens(store, () -> tap(shown(store), "Messages"));
        View order = row(messages, "Your order");
        assertTrue(unread(messages, "Welcome"));
        assertTrue(unread(messages, "Your order"));

        click(order);
        waitFor(() -> !unread(messages, "Your order"));
        assertTrue(unread(messages, "Welcome"));
    }

    @Test
    public void aMembersServicesShowAndTheSwitchFiltersThem() throws Exception {
        Activity store = startApp();
        signIn(store);
        View services = opens(store, () -> tap(shown(store), "My services"));
        waitFor(() -> find(services, "Tutor hours") != null);
        assertNotNull(find(services, "Reading club"));

        tap(services, "Read");
        waitFor(() -> find(services, "Tutor hours") == null);
        tap(services, "Joined");
        waitFor(() -> find(services, "Tutor hours") != null);
    }

    // Signs in from the Me tab as the stand-in's member.
    private void signIn(Activity store) throws InterruptedException {
        tap(shown(store), "Me");
        tap(shown(store), "Sign in");
        View form = dialog(store, "FRAG_LOGIN_DIALOG");
        ((EditText) form.findViewById(R.id.et_login_account)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.et_login_password)).setText("harbor123");
        click(form.findViewById(R.id.btn_login));
        waitFor(() -> find(shown(store), "Demo Reader") != null);
    }

    // The back key: the top page closes.
    private static void closePage(Activity store) throws InterruptedException {
        ViewGroup pages = (ViewGroup) store.findViewById(R.id.fl_book_store_page);
        int before = pages.getChildCount();
        store.onBackPressed();
        waitFor(() -> pages.getChildCount() < before);
    }

    private interface Tap {
        void run() throws InterruptedException;
    }

    // Taps, then the page the tap stacked over the store.
    private static View opens(Activity store, Tap tap) throws InterruptedException {
        ViewGroup pages = (ViewGroup) store.findViewById(R.id.fl_book_store_page);
        int before = pages.getChildCount();
        tap.run();
        waitFor(() -> pages.getChildCount() > before);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    private static View dialog(Activity store, String tag) throws InterruptedException {
        waitFor(() -> store.getFragmentManager().findFragmentByTag(tag) != null
                && store.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return ((DialogFragment) store.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    // Whether the message row with that title shows the unread flag.
    private static boolean unread(View messages, String title) {
        View v = find(messages, title);
        while (v.findViewById(R.id.ic_msg_read_flag) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.ic_msg_read_flag).getVisibility() == View.VISIBLE;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // A channel's banners, in the order of its series.
    private static List<View> banners(View channel) {
        return all(channel, v -> v.getId() == R.id.iv_normal_banner);
    }

    private static List<View> all(View v, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        if (wanted.test(v)) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) v).getChildAt(i), wanted));
        }
        return found;
    }
}
