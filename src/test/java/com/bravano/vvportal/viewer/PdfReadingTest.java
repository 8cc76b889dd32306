/*
 * Drives the reading app end to end under Robolectric with native graphics. Every test starts
 * through the store with tapRead; the book tests then go on with read and act on the viewer by
 * dispatching MotionEvents to the gesture view, clicking buttons and tapping dialogs. Outcomes are
 * judged from the page-number text, the pixels of the page bitmaps, cached HD image files, toasts,
 * and dialog fragments found by tag. tapRead keeps the store activity in a field and read keeps
 * the loading screen in another. So read must follow tapRead, and the next screens must come as
 * loading, then viewer.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.FromStart;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.BookTurningFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.PdfLinkView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading a PDF book as a user does: a cover tapped in the store, the download behind the loading
 * screen, then the viewer's pages, menu, bookmarks and search, against the stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReadingTest extends FromStart {
    /**
     * Set by read() and by the Wi-Fi tests from nextScreen(). Tests read its progress bar, text
     * and finishing state after the viewer has opened or the loading has ended.
     */
    private ViewerLoadingActivity loading;

    @Test
    public void aFreeBookDownloadsAndOpensOnItsFirstPageDrawn() throws Exception {
        BookActivity viewer = open("Gulls at Dawn");

        // A progress of 100 or more means the download bar had filled before the viewer took over.
        assertTrue(((ProgressBar) loading.findViewById(R.id.pb_viewer_loading)).getProgress() >= 100);
        // The free book has 16 pages and a first open starts on page 1.
        assertEquals("1 / 16", pageNumber(viewer));
        assertTrue(drawn(viewer, 1));
    }

    @Test
    public void aSwipeTurnsToTheNextPage() throws Exception {
        BookActivity viewer = open("Gulls at Dawn");

        // forward makes the fling run right to left, from x 900 to x 100.
        swipe(viewer, true);

        waitFor(() -> "2 / 16".equals(pageNumber(viewer)) && drawn(viewer, 2));
    }

    @Test
    public void aContentsEntryOpensItsPage() throws Exception {
        BookActivity viewer = open("Gulls at Dawn");

        View menu = openMenu(viewer);
        // The contents row holds the title and page number with two spaces between them, so it
        // must be matched exactly.
        tap(menu, "Nests  p. 9");

        waitFor(() -> "9 / 16".equals(pageNumber(viewer)) && drawn(viewer, 9));
    }

    @Test
    public void aBookmarkAndTheLastPageAreKeptWhenTheBookIsOpenedAgain() throws Exception {
        BookActivity viewer = open("Gulls at Dawn");
        tap(openMenu(viewer), "Nests  p. 9");
        waitFor(() -> "9 / 16".equals(pageNumber(viewer)));
        showBars(viewer);
        // The bookmark is set on page 9, then the viewer is quit, which must leave it finishing.
        click(viewer.findViewById(R.id.btn_book_mark));
        click(viewer.findViewById(R.id.btn_quit));
        assertTrue(viewer.isFinishing());

        // The store's detail screen is still shown, so Read goes through the loading screen again
        // and read() picks up both new screens.
        tap(shown(store), "Read");
        BookActivity again = read();

        // The reopened viewer starts on the page it was left on, not page 1, and its bookmark
        // button comes back selected.
        assertEquals("9 / 16", pageNumber(again));
        waitFor(() -> again.findViewById(R.id.btn_book_mark).isSelected());
        View menu = openMenu(again);
        tap(menu, "Bookmarks");
        waitFor(() -> find(menu, "p. 9") != null);
    }

    @Test
    public void theSearchFindsAWordOnAPageAndSaysSoForOneThatIsNot() throws Exception {
        BookActivity viewer = open("Gulls at Dawn");
        // The search is only tried once the HD image of page 16, the last of the 16, is in the
        // cache.
        waitFor(() -> FileCacheUtil.getHdImgFile(viewer.bookState.bookId, 16).exists());

        AlertDialog found = search(viewer, "nests");
        assertTrue(found.getListView().getAdapter().getItem(0).toString().startsWith("p. 9"));
        apart();
        // A click on result row 0, the "p. 9" entry, must turn the viewer to page 9.
        found.getListView().performItemClick(null, 0, 0);
        waitFor(() -> "9 / 16".equals(pageNumber(viewer)));

        search(viewer, "pumpkin");
        // A word with no match opens no result dialog; the toast alone reports it.
        assertEquals("No matches found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidBookShowsItsTrialPagesOnlyWithTheBuyButton() throws Exception {
        BookActivity viewer = open("Fog over the Pier");

        // The paid book shows 6 pages, its trial part.
        assertEquals("1 / 6", pageNumber(viewer));
        showBars(viewer);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_buy).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_login).getVisibility());
        // Five flings, one for each of pages 2 to 6, take the viewer from page 1 to page 6.
        for (int page = 2; page <= 6; page++) {
            swipe(viewer, true);
        }
        waitFor(() -> "6 / 6".equals(pageNumber(viewer)));
        waitFor(() -> find(shown(viewer), "You have reached the end of the free part of this book.") != null);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_buy).getVisibility());
        // Page 6 shows the end-of-trial notice instead of its image, and its HD image is never
        // fetched.
        assertFalse(drawn(viewer, 6));
        assertFalse(FileCacheUtil.getHdImgFile(viewer.bookState.bookId, 6).exists());
    }

    @Test
    public void anAudioLinkOnAPagePlaysItsSoundFetchedFirst() throws Exception {
        // The device's decoder knows a sound file on disk (8 kHz, a byte a sample, after its header).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The player's data source is read from its dataSource field. A path that is not a
            // regular file gives null, so no media info is offered for it.
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            // The length minus a 44-byte header, over 8 bytes per millisecond, gives the duration.
            // A file of 64,044 bytes gives (64044 - 44) / 8 = 8000 ms.
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (file.length() - 44) / 8, 0) : null;
        });
        BookActivity viewer = open("Gulls at Dawn");
        // The test waits until page 1 has its first link view laid out, because tapLink needs a
        // view to aim at.
        waitFor(() -> link(viewer, 1) != null);

        tapLink(viewer, 1);
        startedService();

        // Tapped again while its sound plays, the link shows where the sound is.
        tapLink(viewer, 1);
        // A second tap on the playing link opens the progress dialog under this tag.
        View seek = dialogWindow(viewer, "tag_frag_audio_progress");
        // An 8000 ms sound shows its length as 00:08.
        assertNotNull(find(seek, "00:08"));
        // The position has to reach 00:02, so the sound must be advancing, not merely opened.
        waitFor(() -> find(seek, "00:02") != null);
    }

    @Test
    public void anImageLinkOnAPageShowsItsPictureOverThePage() throws Exception {
        BookActivity viewer = open("Gulls at Dawn");
        // The tap waits until link 2's file is on disk, so the picture can be shown at once.
        waitFor(() -> link(viewer, 2) != null && new File(((PdfLinkView) link(viewer, 2)).controller.fileName).exists());

        tapLink(viewer, 2);
        waitFor(() -> picture(viewer) != null);
        // The centre pixel is compared as a full ARGB value, so it must also be opaque.
        assertEquals(0xffe67e22, picture(viewer).getPixel(picture(viewer).getWidth() / 2, picture(viewer).getHeight() / 2));
    }

    // The picture the image overlay shows, or null.
    private static Bitmap picture(BookActivity viewer) {
        ViewGroup overlay = (ViewGroup) viewer.findViewById(R.id.rl_fullscreen_image_view);
        // The picture is null when the overlay is absent, when its first child is not an
        // ImageView, or when that child's drawable is not a BitmapDrawable.
        View image = overlay == null ? null : overlay.getChildAt(0);
        return image instanceof ImageView && ((ImageView) image).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() : null;
    }

    // A tap on the middle of the nth link of page 1.
    private static void tapLink(BookActivity viewer, int n) {
        // The link must exist, because a null view fails here; both callers wait for it first.
        View link = link(viewer, n);
        int[] at = new int[2];
        // getLocationOnScreen gives the top-left corner, and half the size is added to reach the
        // centre.
        link.getLocationOnScreen(at);
        tapAt(viewer, at[0] + link.getWidth() / 2f, at[1] + link.getHeight() / 2f);
    }

    // The view of the nth link on page 1, or null.
    private static View link(BookActivity viewer, int n) {
        BookTurningFragment turning = (BookTurningFragment) viewer.getFragmentManager().findFragmentByTag("tag_frag_book_turning");
        // Only page 1's layout is searched, whatever page is shown.
        RelativeLayout layout = turning == null ? null : turning.pageViewManager.getPageLayout(1);
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            // n is only decremented on PdfLinkView children, so other children are skipped. With n
            // = 2 the second link is returned; n of 0 or less never reaches 0 and gives null.
            if (layout.getChildAt(i) instanceof PdfLinkView && --n == 0) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void offWifiTheAlertAsksAndKeepingToWifiCancelsTheLoading() throws Exception {
        // On a mobile connection the loading screen asks before downloading.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        tapRead("Gulls at Dawn");
        loading = (ViewerLoadingActivity) nextScreen();

        View alert = alert(loading);
        assertNotNull(find(alert, "You are not on Wi-Fi. Go on over the mobile network?"));
        tap(alert, "Wi-Fi only");

        // Choosing Wi-Fi only ends the loading screen, and it reports the book as not opened.
        waitFor(() -> loading.isFinishing());
        assertEquals("The book could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offWifiGoingOnOverTheMobileNetworkOpensTheBook() throws Exception {
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        tapRead("Gulls at Dawn");
        loading = (ViewerLoadingActivity) nextScreen();

        tap(alert(loading), "Go on");

        BookActivity viewer = (BookActivity) nextScreen();
        waitFor(() -> viewer.bookState != null && drawn(viewer, 1));
    }

    @Test
    public void theServerStoppingWhileTheBookLoadsShowsTheFailure() throws Exception {
        tapRead("Gulls at Dawn");
        // The server is stopped after Read is tapped but before the loading screen is picked up,
        // so the download fails partway.
        server.stop();
        loading = (ViewerLoadingActivity) nextScreen();

        waitFor(() -> loading.isFinishing());
        // Here the failure is shown in the loading screen's own text rather than as a toast.
        assertEquals("The book could not be opened.", ((TextView) loading.findViewById(R.id.tv_viewer_loading)).getText().toString());
    }

    /**
     * Set by tapRead, so a test can tap Read on the same store screen again after quitting the
     * viewer.
     */
    private Activity store;

    private BookActivity open(String title) throws InterruptedException {
        tapRead(title);
        return read();
    }

    // From the start, the book's cover in the store's "Read next", then Read on its detail.
    private void tapRead(String title) throws InterruptedException {
        store = startApp();
        // The cover is found in the "Read next" row, and its click opens the detail screen holding
        // Read.
        click(row(row(shown(store), "Read next"), title));
        tap(shown(store), "Read");
    }

    // The loading screen, then the viewer on its page.
    private BookActivity read() throws InterruptedException {
        loading = (ViewerLoadingActivity) nextScreen();
        BookActivity viewer = (BookActivity) nextScreen();
        // The wait uses bookState.displayPage, not page 1, so a reopened book waits for the page
        // it resumes on.
        waitFor(() -> viewer.bookState != null && drawn(viewer, viewer.bookState.displayPage));
        return viewer;
    }

    // A tap on the pages shows the bars.
    private static void showBars(BookActivity viewer) throws InterruptedException {
        // The tap lands at a fixed point, x 540 and y 900, on the pages.
        tapAt(viewer, 540, 900);
        waitFor(() -> viewer.findViewById(R.id.rl_header_bar).getVisibility() == View.VISIBLE);
    }

    // A tap on the pages at a point of the screen.
    private static void tapAt(BookActivity viewer, float x, float y) {
        View pages = viewer.findViewById(R.id.gv_viewer_gesture);
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up come at the same point 50 ms apart, with no move between them, so the
        // gesture is a tap, not a fling.
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // The footer's menu button: the contents and bookmarks.
    private static View openMenu(BookActivity viewer) throws InterruptedException {
        showBars(viewer);
        click(viewer.findViewById(R.id.btn_footer_menu));
        // Pending transactions are run so that the menu fragment added by the click can be found
        // by its tag straight away.
        viewer.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("tag_frag_book_menu")).getDialog().getWindow().getDecorView();
    }

    // The search button, the word typed and searched for: the dialog of what was found.
    private static AlertDialog search(BookActivity viewer, String word) throws InterruptedException {
        showBars(viewer);
        click(viewer.findViewById(R.id.btn_search));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((android.widget.FrameLayout) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(word);
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // The wait ends on a newer dialog or on any toast. When only a toast came, the dialog
        // returned is the search prompt itself.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask || ShadowToast.getTextOfLatestToast() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // The no-Wi-Fi alert shown over the screen in front.
    private static View alert(Activity screen) throws InterruptedException {
        return dialogWindow(screen, "ALERT_NO_WIFI");
    }

    // The dialog with that tag, once shown over the screen.
    private static View dialogWindow(Activity screen, String tag) throws InterruptedException {
        waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        // The fragment can be found before its dialog is shown, so pending transactions are run
        // before its window is read.
        screen.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static String pageNumber(BookActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.pageNumber)).getText().toString();
    }

    // The page shows its image, with the dark marks of its text on the white page.
    private static boolean drawn(BookActivity viewer, int page) {
        BookTurningFragment turning = (BookTurningFragment) viewer.getFragmentManager().findFragmentByTag("tag_frag_book_turning");
        RelativeLayout layout = turning == null ? null : turning.pageViewManager.getPageLayout(page);
        // The page's first child must be an ImageView. The result is false when the fragment or
        // the page layout is absent, or when nothing has been drawn into it yet.
        if (layout == null || !(((ImageView) layout.getChildAt(0)).getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap image = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
        int dark = 0;
        // Every 4th pixel is sampled in both directions, so a 1080 × 1920 image gives 270 × 480 =
        // 129,600 samples.
        for (int x = 0; x < image.getWidth(); x += 4) {
            for (int y = 0; y < image.getHeight(); y += 4) {
                // The low byte of an ARGB pixel is blue. A sample counts as dark when that byte is
                // below 96, and more than 50 dark samples count as drawn.
                dark += (image.getPixel(x, y) & 0xff) < 96 ? 1 : 0;
            }
        }
        return dark > 50;
    }

    // A sideways fling across the pages: to the left turns forward.
    private static void swipe(BookActivity viewer, boolean forward) throws InterruptedException {
        View pages = viewer.findViewById(R.id.gv_viewer_gesture);
        float from = forward ? 900 : 100;
        float to = forward ? 100 : 900;
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 900, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves at 10 ms steps cover a fifth of the distance each. A forward fling passes
            // x 740, 580, 420 and 260 before the up event at 100.
            pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 900, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, to, 900, 0));
    }
}
