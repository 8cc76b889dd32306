package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.fragment.SecondaryChannelFragment;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.model.OrderResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The store's jobs from the app's start, as a user taps them: the feed, a book's and a series'
 * detail, a category, a channel's "more" and a page a series leads to, buying, search and the
 * shelf; then the member's messages and services. Lists longer than a page are scrolled to their
 * end as a user flicks them.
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
        // The cover width is in pixels and must lie strictly between 1080/5 = 216 and 1080/3 =
        // 360.
        assertTrue("cover " + width, width > 1080 / 5 && width < 1080 / 3);
        // a grid cell's title beside its cover is no narrow strip
        View course = row(feed, "Harbor Songs");
        View title = course.findViewById(R.id.tv_img_list_name);
        waitFor(() -> title.getWidth() > 0);
        int cover = course.findViewById(R.id.iv_img_list).getWidth();
        // The title's width is checked only after layout has given it a width above 0.
        assertTrue("title " + title.getWidth() + " beside cover " + cover, title.getWidth() >= cover);

        // the banner at the feed's end shows its picture again when the feed, put back at its top
        // as new page data puts it (BookListFragment.applyReturnedData), is scrolled down again
        RecyclerView rows = (RecyclerView) row(feed, "Read next").getParent();
        // One list height down brings the feed's last row, the big banner, on screen.
        rows.scrollBy(0, rows.getHeight());
        waitFor(() -> shows(bigBanner(feed)));
        rows.scrollToPosition(0);
        // Back at the top, the banner's row is off the screen, so the next scroll has to bind it
        // again.
        waitFor(() -> bigBanner(feed) == null);
        rows.scrollBy(0, rows.getHeight());
        waitFor(() -> shows(bigBanner(feed)));

        // the Library's covers show again after its list is flicked to the end and back
        tap(feed, "Library");
        View stories = row(feed, "Stories");
        waitFor(() -> shows(stories.findViewById(R.id.iv_category_img)));
        View list = (View) row(feed, "Categories").getParent();
        // Ten list heights is far enough for the Stories row to leave the screen; the assert
        // checks that.
        list.scrollBy(0, 10 * list.getHeight());
        assertNull(find(list, "Stories"));
        list.scrollBy(0, -10 * list.getHeight());
        // Looked up again, since the row shown after scrolling back may be a different view.
        View back = row(feed, "Stories");
        waitFor(() -> shows(back.findViewById(R.id.iv_category_img)));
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
    public void aSeriesShowsItsNameIntroAndAllItsBooks() throws Exception {
        Activity store = startApp();
        View channel = libraryRow(store, "Long reads");
        // The first banner of the channel opens its series.
        View series = opens(store, () -> click(banners(channel).get(0)));
        waitFor(() -> find(series, "Pier Note 1") != null);
        assertEquals("Pier Notes", text(series, R.id.tv_page_title));
        assertEquals("Short notes from the long pier, one a day.", text(series, R.id.tv_series_detail_desc));
        // the server's list of its books, past those the store held
        scrollTo(series.findViewById(R.id.rv_series_detail), 1, "Pier Note 24");
    }

    @Test
    public void aSeriesOfType14OpensThePageItNames() throws Exception {
        Activity store = startApp();
        // The third banner of "New series" is the series whose type opens a page.
        View page = opens(store, () -> click(banners(row(shown(store), "New series")).get(2)));
        waitFor(() -> find(page, "Long days") != null);
        assertNotNull(find(page, "Seeds and Soil"));
        assertTrue(store.getFragmentManager().findFragmentById(R.id.fl_book_store_page) instanceof SecondaryChannelFragment);

        // a news item liked there is still liked when the page, closed with its Back, is opened again
        tap(page, "Like 3");
        // One tap raises the count from 3 to 4.
        waitFor(() -> find(page, "Liked 4") != null);
        ViewGroup pages = (ViewGroup) store.findViewById(R.id.fl_book_store_page);
        tap(page, "Back");
        // Waits until the closed page has left the stack before it is opened again.
        waitFor(() -> pages.indexOfChild(page) < 0);
        View again = opens(store, () -> click(banners(row(shown(store), "New series")).get(2)));
        waitFor(() -> find(again, "Liked 4") != null);
    }

    @Test
    public void aChannelsMoreListsAllItsBooks() throws Exception {
        Activity store = startApp();
        // the channel's books bound, then its More
        View channel = libraryRow(store, "Pier notes");
        // More is tapped only once the channel's books are bound.
        waitFor(() -> find(channel, "Pier Note 1") != null);
        View more = opens(store, () -> tap(channel, "More"));
        assertEquals("Pier notes", text(more, R.id.tv_page_title));
        // more than the channel holds, a page at a time as the list ends
        scrollTo(more.findViewById(R.id.rv_more_book), 1, "Pier Note 24");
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

        // a category of more than a page, its next page asked as the list ends
        closePage(store);
        View notes = opens(store, () -> click(row(shown(store), "Notes").findViewById(R.id.iv_category_img)));
        scrollTo(notes.findViewById(R.id.rv_category_books), 1, "Pier Note 24");
    }

    @Test
    public void aPaidBookIsOrderedStaysLockedUntilPaidThenOpens() throws Exception {
        Activity store = startApp();
        signIn(store);
        listen("pay_frag_get_book_success", "PAY_BC_GET_ORDER_INFO_SUCCESS");
        View series = opens(store, () -> click(banners(row(shown(store), "New series")).get(1)));
        View detail = opens(store, () -> tap(series, "The Stone Hut"));
        // Takes the first event heard, so the next() calls after the order return the order's
        // events in turn.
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

        // paid with the payment provider, then bought again: the order comes back paid
        assertTrue(server.markOrderPaid(order.orderNo));
        // The pay dialog must be gone before Buy is tapped again.
        waitFor(() -> store.getFragmentManager().findFragmentByTag("FRAG_PAY") == null);
        click(detail.findViewById(R.id.btn_book_detail_action));
        click(dialog(store, "FRAG_PAY").findViewById(R.id.btn_pay));
        waitFor(() -> "Read".equals(text(detail, R.id.btn_book_detail_action)));
        assertEquals("The purchase is complete.", ShadowToast.getTextOfLatestToast());

        closePage(store);
        View paid = opens(store, () -> tap(series, "The Stone Hut"));
        waitFor(() -> paid.findViewById(R.id.btn_book_detail_action).isEnabled()
                && "Read".equals(text(paid, R.id.btn_book_detail_action)));
        click(paid.findViewById(R.id.btn_book_detail_action));
        Intent started;
        // Started activities are taken in order, and those before the viewer's loading screen are
        // skipped.
        do {
            started = shadowOf(VVPApplication.instance).getNextStartedActivity();
        } while (!ViewerLoadingActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(1007, started.getIntExtra("KEY_BOOK_ID", -1));

        // the book among the Me tab's purchases
        closePage(store);
        closePage(store);
        tap(shown(store), "Me");
        row(store.findViewById(R.id.rv_profile_purchase), "The Stone Hut");
    }

    @Test
    public void aSearchListsTheBooksFound() throws Exception {
        Activity store = startApp();
        String hint = store.getString(R.string.sts_19008);
        // Opens the search by the first shown TextView whose hint is the search string. A null
        // hint reads as "null" and matches none.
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
        // a download from the shelf shows on the book as it goes: its panel then offers to stop
        // it; once done, the book shows no download
        server.holdDownloads();
        tap(cell, "Download");
        apart();
        row(shelf, "Gulls at Dawn").performLongClick();
        // Downloads are held, so the shelf shows "Downloading" before they are let go.
        waitFor(() -> find(shelf, "Downloading") != null);
        server.letDownloadsGo();
        waitFor(() -> {
            View book = find(shelf, "Gulls at Dawn");
            // Climbs from the title to the cell that holds the progress bar.
            while (book.findViewById(R.id.bs_pb) == null) {
                book = (View) book.getParent();
            }
            return book.findViewById(R.id.bs_pb).getVisibility() != View.VISIBLE;
        });
        apart();
        row(shelf, "Gulls at Dawn").performLongClick();
        // Once the download is done, the panel offers no Download.
        assertNull(find(shelf, "Download"));
        click(row(shelf, "Gulls at Dawn").findViewById(R.id.btn_bs_delete));
        waitFor(() -> find(shelf, "Gulls at Dawn") == null);
    }

    @Test
    public void theShelfListsTheBookShelvedLastFirstThoughTheOtherWasShelvedAMonthBefore() throws Exception {
        Activity store = startApp();
        RecyclerView shelf = (RecyclerView) store.findViewById(R.id.rv_mine);
        String[] titles = {"Gulls at Dawn", "Fog over the Pier"};
        for (String title : titles) {
            tap(shown(store), "Featured");
            View detail = opens(store, () -> tap(shown(store), title));
            waitFor(() -> detail.findViewById(R.id.btn_book_detail_action).isEnabled());
            click(detail.findViewById(R.id.btn_book_detail_shelf));
            closePage(store);
            tap(shown(store), "Downloads");
            row(shelf, title);
            // Stops after the second book, so the back-dating below touches only the first.
            if (!title.equals(titles[0])) break;
            // the first book was shelved a month before the second
            ContentValues monthBefore = new ContentValues();
            // 30 days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE. The 30L keeps the
            // product in long.
            monthBefore.put("add_time", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
            // With no where clause every shelf row is updated. At this point that is only the
            // first book.
            DbConnectionManager.getInstance().openDatabase().update("book_shelf", monthBefore, null, null);
            // Paired with the openDatabase call on the line above.
            DbConnectionManager.getInstance().closeDatabase();
        }
        row(shelf, "Gulls at Dawn");
        // The book shelved last must sit at a lower adapter position, above the older one.
        waitFor(() -> shelf.getChildAdapterPosition(cellOf(shelf, "Fog over the Pier"))
                < shelf.getChildAdapterPosition(cellOf(shelf, "Gulls at Dawn")));
    }

    private static View cellOf(RecyclerView list, String text) {
        View v = find(list, text);
        // Climbs to the list's direct child, since getChildAdapterPosition takes only a child of
        // the list.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void aShelfSeriesShowsItsNewBooksUntilOpened() throws Exception {
        Activity store = startApp();
        signIn(store);
        // the member's messages put a series on the shelf; then a book is published in it
        View messages = opens(store, () -> tap(shown(store), "Messages"));
        row(messages, "Welcome");
        closePage(store);
        server.publish(201, 1023);

        tap(shown(store), "Downloads");
        View shelf = store.findViewById(R.id.rv_mine);
        // its count of new books
        waitFor(() -> find(shelf, "1") != null);
        opens(store, () -> tap(shelf, "Harbor Tales"));
        closePage(store);
        waitFor(() -> find(shelf, "1") == null);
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
        // Opening one message clears only its own unread flag.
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

    /**
     * Like Runnable, but its run may throw InterruptedException, which the taps and waits raise.
     */
    private interface Tap {
        void run() throws InterruptedException;
    }

    // Taps, then the page the tap stacked over the store.
    private static View opens(Activity store, Tap tap) throws InterruptedException {
        ViewGroup pages = (ViewGroup) store.findViewById(R.id.fl_book_store_page);
        // The page count is taken before the tap. The page returned is the last child, the one
        // stacked on top.
        int before = pages.getChildCount();
        tap.run();
        waitFor(() -> pages.getChildCount() > before);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    // Whether the message row with that title shows the unread flag.
    private static boolean unread(View messages, String title) {
        View v = find(messages, title);
        // Climbs from the title up to the row that holds the flag.
        while (v.findViewById(R.id.ic_msg_read_flag) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.ic_msg_read_flag).getVisibility() == View.VISIBLE;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Flicks the list a screen at a time, down (1) or up (-1), until it shows the text.
    private static void scrollTo(View list, int direction, String text) throws InterruptedException {
        waitFor(() -> {
            // Each poll of waitFor scrolls one more list height. It ends when the text shows or
            // waitFor stops polling.
            list.scrollBy(0, direction * list.getHeight());
            return find(list, text) != null;
        });
    }

    // The Library's channel with that title, scrolled to.
    private static View libraryRow(Activity store, String title) throws InterruptedException {
        tap(shown(store), "Library");
        scrollTo((View) row(shown(store), "Categories").getParent(), 1, title);
        return row(shown(store), title);
    }

    // Whether the cover shows a picture (a NetworkImageView cleared holds none, and no cover none).
    private static boolean shows(View cover) {
        // A missing cover and a drawable that is not a bitmap both count as no picture.
        Drawable picture = cover == null ? null : ((ImageView) cover).getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
    }

    // The picture of the big banner's page shown, or null while its row is off the screen.
    private static View bigBanner(View feed) {
        ViewGroup pager = (ViewGroup) feed.findViewById(R.id.vp_book_set_big_banner);
        // Child 0 of the pager is taken as the page shown. No pager, or an empty one, gives null.
        return pager == null || pager.getChildCount() == 0 ? null : pager.getChildAt(0);
    }

    // A channel's banners, in the order of its series.
    private static List<View> banners(View channel) {
        return all(channel, v -> v.getId() == R.id.iv_normal_banner);
    }

    private static List<View> all(View v, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        // Depth-first with the parent before its children, so the matches come in layout order.
        if (wanted.test(v)) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) v).getChildAt(i), wanted));
        }
        return found;
    }
}
