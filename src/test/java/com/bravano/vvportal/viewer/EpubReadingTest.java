/*
 * Drives both readers through the UI the way a user would: startApp opens the store, tapCover
 * finds a book's cover by its title and clicks it, and nextScreen steps past the loading screen to
 * the reader. EpubActivity tests read the page in front through its fragment's header, footer and
 * rendered bitmap, and turn pages with swipe. EPubX2Activity tests read the HTML handed to the
 * page's WebView instead of pixels. The store field holds the activity that tapCover searches;
 * each test sets it before opening a book, and reopening reuses it.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.FromStart;
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.epubx.turning.EPubXPageFragment;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.turning.EpubPageFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reading an EPUB book as a user does: a cover tapped in the store, the download behind the
 * loading screen, then the reader's pages, contents, bookmarks and footer settings, against the
 * stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubReadingTest extends FromStart {
    /**
     * Set by open or by the fixed-layout tests and read by tapCover; after a reader closes, the
     * same store is searched again.
     */
    private Activity store;

    @Test
    public void aFreeBookDownloadsAndOpensOnItsFirstPageDrawn() throws Exception {
        EpubActivity viewer = open("The Lamp Room");

        // The total depends on pagination, so only the first page number is fixed.
        assertTrue(pageNumber(viewer).matches("1/\\d+"));
        assertEquals("Climbing up", chapter(viewer));
        // drawn needs dark text marks on the bitmap, so a blank image would fail here.
        assertTrue(drawn(viewer));
    }

    @Test
    public void aSwipeTurnsToTheNextPage() throws Exception {
        EpubActivity viewer = open("The Lamp Room");

        swipe(viewer);
        // The footer number and the bitmap update separately, so the wait is for both.
        waitFor(() -> pageNumber(viewer).startsWith("2/") && drawn(viewer));
    }

    @Test
    public void aContentsEntryOpensItsChapter() throws Exception {
        EpubActivity viewer = open("The Lamp Room");

        // The entry is found by its visible title in the menu dialog's view tree.
        tap(openMenu(viewer), "The long watch");
        waitFor(() -> "The long watch".equals(chapter(viewer)) && drawn(viewer));
    }

    @Test
    public void aBookmarkAndThePageAreKeptWhenTheBookIsOpenedAgain() throws Exception {
        EpubActivity viewer = open("The Lamp Room");
        swipe(viewer);
        waitFor(() -> pageNumber(viewer).startsWith("2/") && drawn(viewer));
        showBars(viewer);
        // The bars are shown first so that the header's buttons are on screen.
        click(viewer.findViewById(R.id.btn_book_mark));
        click(viewer.findViewById(R.id.btn_quit));
        // Quit finishes the reader; the held store is then used to tap the cover again.
        assertTrue(viewer.isFinishing());
        EpubActivity again = reopen("The Lamp Room");

        assertTrue(pageNumber(again).startsWith("2/"));
        // The reopened page shows the bookmark mark on its left icon.
        assertEquals(View.VISIBLE, page(again).findViewById(R.id.ic_left_bookmark).getVisibility());
        View menu = openMenu(again);
        tap(menu, "Bookmarks");
        // Bookmarks are listed with a relative time, here Just now.
        waitFor(() -> find(menu, "Just now") != null);
    }

    @Test
    public void theFooterSettingsChangeThePageColourAndTheBrightnessKeptOnReopening() throws Exception {
        EpubActivity viewer = open("The Lamp Room");
        showBars(viewer);
        click(viewer.findViewById(R.id.btn_footer_font_setting));

        click(viewer.findViewById(R.id.color_d));
        // A corner pixel of the rendered page is checked against the expected colour once the page
        // has been redrawn.
        waitFor(() -> drawn(viewer) && pageImage(viewer).getPixel(5, 5) == 0xffc6dfc8);

        SeekBar brightness = (SeekBar) viewer.findViewById(R.id.brightness_seek_bar);
        // The touch lands one fifth of the way along the track between the paddings, so the bar
        // moves to about 20 percent.
        touch(brightness, brightness.getPaddingLeft() + (brightness.getWidth() - brightness.getPaddingLeft() - brightness.getPaddingRight()) / 5f);
        // The window brightness takes the bar's fraction, 0.2.
        assertEquals(0.2f, viewer.getWindow().getAttributes().screenBrightness, 0.01f);
        click(viewer.findViewById(R.id.btn_quit));

        EpubActivity again = reopen("The Lamp Room");
        assertEquals(0.2f, again.getWindow().getAttributes().screenBrightness, 0.01f);
        // 0.2 × 255 = 51, the progress expected when the saved brightness is put back on the bar.
        assertEquals(51, ((SeekBar) again.findViewById(R.id.brightness_seek_bar)).getProgress());
    }

    @Test
    public void aPaidBookOpensItsTrialOnlyEndingInTheBuyPage() throws Exception {
        EpubActivity viewer = open("How Leaves Drink Light");

        assertEquals("Green leaves", chapter(viewer));
        View menu = openMenu(viewer);
        waitFor(() -> find(menu, "Green leaves") != null);
        // Only the trial's chapters are listed, so a later chapter is absent from the contents.
        assertNull(find(menu, "Making sugar"));
        click(menu.findViewById(R.id.btn_menu_return));
        // Pages are turned one at a time until the trial view shows, each turn waiting for a new
        // page number and a drawn page so the next swipe starts from a settled page.
        while (page(viewer).findViewById(R.id.rl_trial_view).getVisibility() != View.VISIBLE) {
            String before = pageNumber(viewer);
            swipe(viewer);
            waitFor(() -> !pageNumber(viewer).equals(before) && drawn(viewer));
        }
        // The trial ends inside its first chapter.
        assertEquals("Green leaves", chapter(viewer));
        assertEquals("Buy this book to read the rest.", text(page(viewer), R.id.tv_trial_view_message));
        assertEquals("Buy", text(page(viewer), R.id.btn_trial_view_confirm));
    }

    @Test
    public void aFixedLayoutBookOpensInTheWebViewReaderTurnsAndJumpsFromItsMenu() throws Exception {
        // Fixed-layout tests open the store themselves, since open leads to EpubActivity.
        store = startApp();
        EPubX2Activity viewer = openFixed("Leaf by Leaf");

        assertEquals("Spring leaves", text(pageX(viewer).getView(), R.id.chapter_name1));
        // In this reader the page text, including Page 1 of 6, is read from the HTML given to the
        // page's WebView.
        assertTrue(shown(viewer, "Page 1 of 6"));
        swipe(viewer);
        waitFor(() -> shown(viewer, "Page 2 of 6"));
        assertEquals("Spring leaves", text(pageX(viewer).getView(), R.id.chapter_name1));

        tap(menuX(viewer), "Autumn leaves");
        waitFor(() -> shown(viewer, "Page 4 of 6"));
        // The menu's dismissal is delivered before the reader closes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Autumn leaves", text(pageX(viewer).getView(), R.id.chapter_name1));
    }

    @Test
    public void aBookmarkAndThePageCountInTheWebViewReaderAreKeptWhenTheBookIsOpenedAgain() throws Exception {
        store = startApp();
        EPubX2Activity viewer = openFixed("Leaf by Leaf");
        countPages(viewer);
        // After counting, the left page number reads 1 of 6.
        waitFor(() -> "1/6".equals(pageX(viewer).mPageNumViewL.getText().toString()));
        swipe(viewer);
        waitFor(() -> shown(viewer, "Page 2 of 6"));
        // A long press on the page bookmarks it.
        longPress(pageX(viewer).mDrawView);
        assertEquals(View.VISIBLE, pageX(viewer).mLeftBookmark.getVisibility());
        // Back closes the reader; the next open starts from the store again.
        back(viewer);

        EPubX2Activity again = openFixed("Leaf by Leaf");
        View menu = menuX(again);
        tap(menu, "Bookmarks");
        // The bookmark entry is tapped by its relative time label, which jumps to its page.
        tap(menu, "Just now");
        waitFor(() -> shown(again, "Page 2 of 6"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pageX(again).mLeftBookmark.getVisibility());
        assertEquals("2/6", pageX(again).mPageNumViewL.getText().toString());
        back(again);
        // Back from this reader leaves it destroyed, not merely finishing.
        assertTrue(again.isDestroyed());
    }

    // The off-screen WebView counts the pages as a device's does: it finishes loading each
    // chapter and, asked for its width, answers that it is one page wide.
    private static void countPages(EPubX2Activity viewer) {
        // The counting WebView is the first child of the reader's root layout.
        WebView counter = (WebView) ((ViewGroup) viewer.findViewById(R.id.root_epub_x2)).getChildAt(0);
        for (int chapter = 1; chapter <= 6; chapter++) {
            // onPageFinished is called by hand with the base URL of the last load, since
            // Robolectric's WebView does not finish loads on its own.
            shadowOf(counter).getWebViewClient().onPageFinished(counter, shadowOf(counter).getLastLoadDataWithBaseURL().baseUrl);
            // Advances the main looper 300 ms so the work the reader posts after each load runs
            // and asks for the width.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Six rounds, one per chapter, bring the total to the 6 pages the footer later shows.
            shadowOf(counter).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(counter.getLayoutParams().width));
        }
    }

    // Taps the cover of a book for the WebView reader: the loading screen, then the reader.
    private EPubX2Activity openFixed(String title) throws InterruptedException {
        tapCover(title);
        nextScreen();
        EPubX2Activity viewer = (EPubX2Activity) nextScreen();
        // Waits until the page in front has a WebView and has been given its HTML, from which
        // point pageX and shown can be read.
        waitFor(() -> pageX(viewer).mDrawView != null && shadowOf(pageX(viewer).mDrawView).getLastLoadDataWithBaseURL() != null);
        return viewer;
    }

    // The page in front in the WebView reader.
    private static EPubXPageFragment pageX(EPubX2Activity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vpager);
        // Going through the adapter yields the fragment object itself, whose fields the tests read
        // directly.
        return (EPubXPageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    // The page in front was given the text to show (its WebView draws nothing under Robolectric).
    private static boolean shown(EPubX2Activity viewer, String text) {
        WebView page = pageX(viewer).mDrawView;
        // The null checks cover the moments before the page has a WebView or its first HTML, so
        // waitFor can poll this from the start.
        return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text);
    }

    // A long press on the page (Robolectric's WebView hands it to no listener of its own).
    private static void longPress(WebView page) {
        shadowOf(page).getOnLongClickListener().onLongClick(page);
    }

    // The menu key: the contents and bookmarks.
    private static View menuX(EPubX2Activity viewer) throws InterruptedException {
        // A full press, down then up, is sent.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Commits the menu's fragment transaction now so that findFragmentByTag can see it.
        viewer.getFragmentManager().executePendingTransactions();
        // The dialog's decor view is returned so that find and tap search the menu's own window.
        return ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("tag_frag_epubx_menu")).getDialog().getWindow().getDecorView();
    }

    private EpubActivity open(String title) throws InterruptedException {
        store = startApp();
        // Kept apart from reopen so that a second open reuses the same store instead of starting
        // the app again.
        return reopen(title);
    }

    // Taps the book's cover in the store: the loading screen, then the reader on its page.
    private EpubActivity reopen(String title) throws InterruptedException {
        tapCover(title);
        nextScreen();
        EpubActivity viewer = (EpubActivity) nextScreen();
        // Both together mean the page count is known and the current page is rendered.
        waitFor(() -> viewer.isPaginated() && drawn(viewer));
        return viewer;
    }

    // Taps the book's cover in the store's book list (the shelf lists it too, once opened).
    private void tapCover(String title) throws InterruptedException {
        // The list may not be filled yet, so the cover is polled for before the click.
        waitFor(() -> cover(shown(store), title) != null);
        click(cover(shown(store), title));
    }

    private static View cover(View v, String title) {
        // A list item matches when its root has the id root_img_list and the title appears
        // anywhere inside it; its cover image is then returned.
        if (v.getId() == R.id.root_img_list && find(v, title) != null) {
            return v.findViewById(R.id.iv_img_list);
        }
        // Searches children depth first; a view that is not a group skips the loop and yields
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = cover(((ViewGroup) v).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The page in front: the view of the pager's current page.
    private static View page(EpubActivity viewer) {
        int current = viewer.getCurrentPage();
        for (android.app.Fragment fragment : viewer.getFragmentManager().getFragments()) {
            // Fragments are matched by their position argument, since the pager also keeps
            // neighbouring pages alive.
            if (fragment instanceof EpubPageFragment && fragment.getArguments().getInt("position") == current) {
                return fragment.getView();
            }
        }
        // Null while no fragment matches; pageNumber, chapter and drawn treat that as not ready.
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String pageNumber(EpubActivity viewer) {
        View page = page(viewer);
        // An empty string while no page exists lets waitFor conditions compare without a null
        // check.
        return page == null ? "" : ((TextView) page.findViewById(R.id.tv_page_footer_left)).getText().toString();
    }

    private static String chapter(EpubActivity viewer) {
        View page = page(viewer);
        return page == null ? "" : ((TextView) page.findViewById(R.id.tv_page_header_left)).getText().toString();
    }

    private static Bitmap pageImage(EpubActivity viewer) {
        // Assumes the page has a bitmap, so it is only called after drawn has been true.
        return ((BitmapDrawable) ((ImageView) page(viewer).findViewById(R.id.iv_page_image_left)).getDrawable()).getBitmap();
    }

    // The page shows its image, with the dark marks of its text on the light page.
    private static boolean drawn(EpubActivity viewer) {
        View page = page(viewer);
        ImageView image = page == null ? null : (ImageView) page.findViewById(R.id.iv_page_image_left);
        if (image == null || !(image.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int dark = 0;
        // Samples every fourth pixel in each direction and counts those whose low byte, the blue
        // channel, is below 96.
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y += 4) {
                dark += (bitmap.getPixel(x, y) & 0xff) < 96 ? 1 : 0;
            }
        }
        // More than 50 dark samples counts as text; a blank light page gives none.
        return dark > 50;
    }

    // A touch on a view at x, as across its middle.
    private static void touch(View view, float x) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the same x, at mid-height and 50 ms apart, act as a tap at that point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    // A tap on the page shows the bars.
    private static void showBars(EpubActivity viewer) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // The tap goes to x 540, y 900, well inside the page.
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 540, 900, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 540, 900, 0));
        waitFor(() -> viewer.findViewById(R.id.rl_header_bar).getVisibility() == View.VISIBLE);
    }

    // The footer's menu button: the contents and bookmarks.
    private static View openMenu(EpubActivity viewer) throws InterruptedException {
        showBars(viewer);
        click(viewer.findViewById(R.id.btn_footer_menu));
        viewer.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("tag_frag_epub_menu")).getDialog().getWindow().getDecorView();
    }

    // A fling to the left across the page turns forward; the screen's frames, drawn as time
    // passes, carry the page across.
    private static void swipe(Activity viewer) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // Starts at x 900 and moves 160 px per step over four moves to 260, then lifts at 100: 800
        // px leftward in 50 ms.
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 900, 0));
        for (int i = 1; i <= 4; i++) {
            viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, 900 - 160 * i, 900, 0));
        }
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 900, 0));
        // A 1080 by 1920 off-screen canvas for drawing the window into.
        Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Sixteen draws 40 ms apart cover 640 ms, advancing the turn animation frame by frame.
        for (int i = 0; i < 16; i++) {
            viewer.getWindow().getDecorView().draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }
}
