package com.bravano.vvportal.viewer.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bookops.FragmentNavigator;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.ReadModeUtil;
import com.bravano.vvportal.viewer.ViewerBook;
import com.bravano.vvportal.viewer.audio.AudioProgressDialog;
import com.bravano.vvportal.viewer.audio.BookToolbarFragment;
import com.bravano.vvportal.viewer.audio.BookTurningFragment;
import com.bravano.vvportal.viewer.audio.ViewerToolbarFragment;
import com.bravano.vvportal.viewer.callback.ControlListener;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.pdf.PdfQuestionUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.event.LinkStateEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.MediaControlView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.PdfLinkView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.manager.MediaCacheManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;
import com.bravano.vvportal.viewer.questionbank.event.QuestionPlayStateEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionSelectEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionViewRecycleEvent;
import com.bravano.vvportal.viewer.video.VideoController;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The PDF book viewer (ViewerLoadingActivity starts it with KEY_BOOK_ID and KEY_BOOK_TYPE once
 * the book is in place): it loads the book's data, shows its pages in a BookTurningFragment under
 * a touch layer and the toolbar, and plays what the page links hold: audio through
 * PDFMediaService, videos, images and texts through the link views, questions in a dialog.
 */
public class BookActivity extends BaseViewerActivity implements ControlListener, PdfLinkView.LinkViewListener,
        ViewerToolbarFragment.ToolbarListener {
    /**
     * These tags find the fragments again after recreation, so each must stay unique within this
     * activity.
     */
    private static final String TAG_TURNING = "tag_frag_book_turning";
    private static final String TAG_TOOLBAR = "tag_frag_book_toolbar";
    private static final String TAG_AUDIO_PROGRESS = "tag_frag_audio_progress";
    private static final String TAG_TRIAL_END = "tag_frag_trial_end";
    /**
     * onActivityResult only acts on results carrying this code, which startActivity gives to
     * PDFVideoActivity.
     */
    private static final int REQUEST_VIDEO = 1;

    public BookData bookData = new BookData();
    /**
     * Null until the book's data has loaded or been restored; callbacks that use it check for null
     * or run only after showBook.
     */
    public BookState bookState;
    // The book as the toolbar sees it.
    public ViewerBook viewerState = new ViewerBook();
    // Two pages side by side, unless the book is read one page at a time.
    public boolean isLandscape;
    public boolean isSinglePageBook;
    // Set to drop the next page selection of the pager.
    public boolean skipPageSelected;
    public boolean zoomRestricted;

    private BookTurningFragment turningFragment;
    private BookToolbarFragment toolbarFragment;
    private MediaCacheManager mediaCacheManager;
    /**
     * Replaced on each page selection and passed along with every media-state broadcast.
     */
    private HashSet<Integer> loadedPages = new HashSet<>();
    private MediaControlView keptMediaView;
    private MediaItem playingMedia;
    // The link tapped is the one whose audio plays: it is not started again.
    private boolean tappedPlaying;
    private FullScreenVideoView sharedVideoView;
    private MediaReceiver mediaReceiver;
    // The audio now playing: link, part, and the part's start, end and current time (seconds).
    private int audioLinkId = -1;
    private int audioPart;
    private int audioStart;
    private int audioEnd;
    private int audioTime;
    // The link tapped whose media is fetched first.
    private PdfLinkView fetchingLink;

    /**
     * True because this viewer sets its orientation itself, through DisplayUtil.applyOrientation
     * in showBook.
     */
    @Override
    public boolean hasCustomOrientation() {
        return true;
    }

    // How the open book is laid out: its view mode (see util.DisplayUtil) and whether it keeps one
    // orientation.
    public static class BookData {
        public int viewMode;
        public boolean orientationLocked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The restored fields are set before super.onCreate. With a restored bookState the book is
        // shown at once and no load starts.
        if (savedInstanceState != null) {
            bookState = (BookState) savedInstanceState.getSerializable("KEY_BOOK_STATE");
            viewerState = (ViewerBook) savedInstanceState.getSerializable("KEY_VIEWER_STATE");
            bookData.viewMode = savedInstanceState.getInt("KEY_VIEW_MODE");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_viewer);
        mediaCacheManager = new MediaCacheManager();
        mediaReceiver = new MediaReceiver();
        IntentFilter filter = new IntentFilter("com.bravano.vvportal.viewer.media.data.load.complete");
        filter.addAction(PDFMediaService.ACTION_PROGRESS);
        filter.addAction(PDFMediaService.ACTION_STATE);
        filter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.media.jump.over");
        // The receiver and the EventBus are registered before any load starts, so reports about
        // this book's media arrive once loading begins.
        BroadcastSender.registerReceiver(mediaReceiver, filter);
        EventBus.getDefault().register(this);
        // The controller is made only when the data fragment holds none, so one kept across
        // recreation is reused.
        if (getDataFragment().getVideoController() == null) {
            getDataFragment().setVideoController(new VideoController());
        }

        if (bookState != null) {
            showBook();
        } else if (renderTask == null) {
            // -1 when the intent holds no KEY_BOOK_ID.
            renderTask = new PageLoadTask(this, getIntent().getIntExtra("KEY_BOOK_ID", -1), 0, true);
            getDataFragment().setPageLoadTask(renderTask);
            renderTask.executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    /**
     * The book, its bookmarks, the checked pages and its questions are loaded; the book's page
     * data is read next, off the main thread.
     */
    @Override
    public void onResult(final BookItem book, final Object bookmarks, int type, boolean loadQuestions,
                         final HashMap<Integer, Boolean> checkedStates, final HashMap<String, QuestionBankData> questionMap) {
        // A result arriving after the book is set up, or while the activity ends, is dropped.
        if (bookState != null || isFinishing()) {
            return;
        }
        // Without a book there is nothing to show, so the viewer closes.
        if (book == null) {
            Toast.makeText(this, R.string.viewer_book_open_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final BookState state = new BookState();
                DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
                // conn2 is closed in finally. A failed query leaves state partly filled, and the
                // book still opens with defaults.
                try {
                    BookInfo info = BookDao2.getInstance().getBookInfo(conn2, book.id);
                    fillState(state, book, info, conn2);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
                // Only Integer entries are taken as bookmarked pages; other objects are skipped.
                if (bookmarks instanceof ArrayList) {
                    for (Object page : (ArrayList<?>) bookmarks) {
                        if (page instanceof Integer) state.bookmarks.add((Integer) page);
                    }
                }
                if (checkedStates != null) state.questionStates.putAll(checkedStates);
                if (questionMap != null) state.questionMap.putAll(questionMap);
                // The state is handed over on the main thread. The check is repeated there because
                // the activity may have started finishing, or a state been set, in the meantime.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && bookState == null) {
                            bookState = state;
                            viewerState.book = book;
                            viewerState.bookId = book.id;
                            showBook();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor. info may be null, and then the book's own fields and the defaults
     * below are used.
     */
    private void fillState(BookState state, BookItem book, BookInfo info, DbConnection2 conn2) {
        state.bookId = book.id;
        state.bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", 0);
        // The page data's count is used when it is positive; otherwise the book's pageTotal.
        state.pageCount = info != null && info.pageCount > 0 ? info.pageCount : book.pageTotal;
        state.book.bookIdentifier = String.valueOf(book.updateTime);
        state.book.companyId = state.bookType;
        // 0 when nobody is signed in.
        state.companyId = VVPApplication.instance.user != null ? VVPApplication.instance.user.id : 0;
        state.pageImagePathFormat = FileCacheUtil.getHdImgPath(book.id);
        // Spreads start with the cover alone; the start page is the one shown at the last read.
        state.layoutMode = true;
        state.maxZoomScale = 3;
        // A book not held is read as a trial: its trial pages, then a last page without an image
        // (hidden) where signing in or buying unlocks the rest.
        viewerState.restricted = ReadModeUtil.shouldUseSpecialMode(book.checked, book.sellStatus);
        viewerState.bookInfo.accessType = book.sellStatus;
        if (viewerState.restricted && info != null) {
            // For example, freePage 5 gives pageCount 6, and page 6 is the hidden page.
            state.pageCount = info.freePage + 1;
            state.lastPageHidden = true;
        }
        // This runs after the trial cut, so a last-read page beyond the free part, or outside
        // 1..pageCount, restarts at page 1.
        state.displayPage = book.sortOrder >= 1 && book.sortOrder <= state.pageCount ? book.sortOrder : 1;
        state.startPageMode = state.displayPage;
        if (info != null) {
            state.key = info.bigPdfUrl;
            state.fingerprint = info.fontUrl;
            state.rawWidth = info.width;
            state.rawHeight = info.height;
            state.questionBankData = info.questionTextSize;
            bookData.viewMode = info.orientation;
            // Uses the caller's connection, which the caller closes.
            state.linkStyleMap = BookDao2.getInstance().queryLinkStyles(conn2, book.id);
            state.pageMap = BookDao2.getInstance().queryMediaMap(conn2, book.id);
        }
        // A page of unknown size is taken as A4.
        if (state.rawWidth <= 0 || state.rawHeight <= 0) {
            // 595×842 is A4 in PDF points of 1/72 inch.
            state.rawWidth = 595;
            state.rawHeight = 842;
        }
    }

    private void showBook() {
        isLandscape = DisplayUtil.isLandscape();
        isSinglePageBook = bookState.singlePageMode;
        currentPage = bookState.currentPage;
        pageCount = bookState.pageCount;
        mediaCacheManager.setPdfConfig(bookState);
        // The book's own orientation rule now applies.
        DisplayUtil.applyOrientation(this);

        FragmentManager fm = getFragmentManager();
        // After recreation the fragments already exist and are found by tag, so they are not added
        // twice. The toolbar is only looked up when the turning fragment is found.
        turningFragment = (BookTurningFragment) fm.findFragmentByTag(TAG_TURNING);
        toolbarFragment = (BookToolbarFragment) fm.findFragmentByTag(TAG_TOOLBAR);
        if (turningFragment == null) {
            turningFragment = BookTurningFragment.newInstance();
            toolbarFragment = new BookToolbarFragment();
            fm.beginTransaction().add(R.id.fl_viewer_book, turningFragment, TAG_TURNING)
                    .add(R.id.fl_viewer_toolbar, toolbarFragment, TAG_TOOLBAR).commit();
        }
        // The callback and the gesture listener are set on every call, since a fragment kept
        // across recreation would otherwise still point at the old activity.
        turningFragment.setViewerCallback(this);
        ((ViewerBookGestureDetectorView) findViewById(R.id.gv_viewer_gesture)).setGestureListener(turningFragment.getGestureCallback());
        findViewById(R.id.pb_viewer_book).setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // bookState may still be null if loading had not finished; onCreate then loads the book
        // again.
        outState.putSerializable("KEY_BOOK_STATE", bookState);
        outState.putSerializable("KEY_VIEWER_STATE", viewerState);
        outState.putInt("KEY_VIEW_MODE", bookData.viewMode);
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes first, so no event or broadcast reaches the activity while it is
        // being destroyed.
        EventBus.getDefault().unregister(this);
        BroadcastSender.unregisterReceiver(mediaReceiver);
        mediaCacheManager.cancelLoad();
        // Shared viewer data is released only when the viewer is left for good, not when it is
        // recreated.
        if (isFinishing()) {
            VVPApplication.instance.releaseViewerData();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack close first; the viewer quits only when none are left.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            quitViewer(true);
        }
    }

    // Saves the page the reader is on (the book's read record) and stops the link audio.
    public void onLeaveBook() {
        if (bookState != null) {
            // The values are copied before leaving the main thread, so later page changes do not
            // alter what is saved.
            final int bookId = bookState.bookId;
            final int page = bookState.displayPage;
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        LocalDataRepository.getInstance().saveReadRecord(DbConnectionManager.getInstance().openDatabase(), bookId, page);
                    } finally {
                        // The database is closed even if the save throws.
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
        // The audio service stops right away on the main thread, without waiting for the save.
        stopService(new Intent(this, PDFMediaService.class));
    }

    // ControlListener: what the page turner reports.

    // The pages now readable on screen.
    @Override
    public void onPagesSelected(HashSet<Integer> selectedPageList) {
        // currentPage follows the page the state shows, whatever set is passed.
        currentPage = bookState.displayPage;
    }

    // The pages with views, and those on screen: their media is loaded and handed to the pages.
    @Override
    public void onPagesSelectedInOrder(HashSet<Integer> pages, ArrayList<Integer> visiblePages) {
        loadedPages = pages;
        // The media of every page with a view is loaded; the visible pages are passed separately
        // from the rest.
        mediaCacheManager.updatePages(pages, visiblePages, null, false, true);
    }

    // The page shown is bookmarked or not.
    @Override
    public void setLocked(boolean bookmarked) {
        if (toolbarFragment != null) {
            toolbarFragment.setBookmarked(bookmarked);
        }
    }

    // A tap on the pages that no link took shows or hides the bars.
    @Override
    public void onShow() {
        if (toolbarFragment != null) {
            toolbarFragment.toggleBars();
        }
    }

    // Moving a zoomed page hides the bars.
    @Override
    public void onHide() {
        hideViewerMenu();
    }

    // The pages were rebuilt: the link view kept for playing media has gone with them.
    @Override
    public void onRefresh() {
        keptMediaView = null;
    }

    // A turn starts: the audio of the links of the page left stops.
    @Override
    public void onReset() {
        // A stop is sent only while link audio plays.
        if (audioLinkId != -1) {
            PDFMediaService.send(this, PDFMediaService.ACTION_STOP);
        }
    }

    // The page shown changed: the pages around it are fetched first.
    @Override
    public void onUpdate() {
        if (toolbarFragment != null) {
            toolbarFragment.showPage(bookState.displayPage, bookState.pageCount);
        }
        // Runs on every page change, so fetching always centres on the page now shown.
        ReadingTaskManager.getInstance().loadAndSyncPages(bookState.bookId, bookState.displayPage, bookState.singlePageMode,
                bookState.pageCount, bookState.bookType, false);
        // The hidden last page of a trial: the free part ends here, and the bars offer signing in
        // or buying.
        if (bookState.lastPageHidden && bookState.displayPage == bookState.pageCount) {
            FragmentNavigator.showChoiceDialog(getFragmentManager(), TAG_TRIAL_END, false, null, R.id.container_fullscreen_link);
            // Bars are only ever shown here, never hidden: toggleBars runs only when they are
            // hidden.
            if (!viewerState.barsShown && toolbarFragment != null) {
                toolbarFragment.toggleBars();
            }
        }
    }

    @Override
    public MediaItem getPlaybackController() {
        return playingMedia;
    }

    // A touch on the pages keeps the screen on for a while.
    @Override
    public void onResumed() {
        if (turningFragment != null) {
            // 1 is the normal keep-on mode; setVideoPlayState uses 2 while a video plays.
            turningFragment.setKeepScreenOn(1);
        }
    }

    // The view of the media playing, taken off a page that is let go.
    @Override
    public void onMediaCommand(MediaControlView view) {
        keptMediaView = view;
    }

    // LinkViewListener: what the page links report.

    @Override
    public void onLinkLoaded(MediaItem controller) {
        playingMedia = controller;
    }

    @Override
    public void onLinkAttached(PdfLinkView view, MediaItem item) {
        // The attach that follows a tap on the playing link is skipped once, so its audio does not
        // restart; the flag is cleared here.
        if (tappedPlaying) {
            tappedPlaying = false;
            return;
        }
        // Statistics count audio as 2 and video as 1.
        int mediaType = 0;
        // Resource ids 2 and 3 play as audio through the service, and 4 to 6 open full screen; any
        // other id does nothing.
        if (item.resourceId == 2 || item.resourceId == 3) {
            // Audio without parts cannot play and is reported like a missing file.
            if (item.attributes == null || item.attributes.isEmpty()) {
                onSelectChanged(true);
                return;
            }
            // A part not on the device yet is fetched first; the download then answers with the link.
            for (HashMap<String, String> part : item.attributes) {
                // Every part must have KEY_FILE_NAME, or new File(null) throws.
                if (!new File(part.get("KEY_FILE_NAME")).exists()) {
                    // Only the most recent waiting link is kept; a tap on another link replaces
                    // it.
                    fetchingLink = view;
                    PageLoader.getInstance().updatePageRange(bookState.bookId, bookState.bookType, true, item.pageId,
                            item.resourceId, Integer.parseInt(part.get("KEY_MEDIA_ID")));
                    return;
                }
            }
            PDFMediaService.play(this, item.pageId, item.attributes);
            mediaType = 2;
        } else if (item.resourceId == 4 || item.resourceId == 5 || item.resourceId == 6) {
            view.openFullscreen();
            // Resource 4 counts as video (1); resources 5 and 6 are not counted.
            mediaType = item.resourceId == 4 ? 1 : 0;
        } else {
            return;
        }
        playingMedia = item;
        if (turningFragment != null) {
            turningFragment.playMedia(item, false, item.cacheManager);
        }
        if (mediaType != 0) {
            StatisticsLogger.logMediaPlay(bookState.bookId, bookState.bookType, item.pageId, item.mediaId, firstMediaId(item.path), mediaType);
        }
    }

    // The (first) media id of a link's event value: "12", or "12_0_30&nichousha&13_0_20".
    private static int firstMediaId(String path) {
        // For example, "12_0_30" gives "12". A null path gives "" and therefore 0.
        String id = path == null ? "" : path.split("_")[0];
        // isDigitsOnly is true for "", so the emptiness check is what keeps parseInt away from it.
        return TextUtils.isDigitsOnly(id) && !id.isEmpty() ? Integer.parseInt(id) : 0;
    }

    // The file of the link is not there (yet).
    @Override
    public void onSelectChanged(boolean select) {
        if (select) {
            Toast.makeText(this, R.string.viewer_link_file_missing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLinkFinished(MediaItem controller) {
        // Only the media still held as playing is cleared; a late report from earlier media does
        // nothing.
        if (controller != null && controller.equals(playingMedia)) {
            playingMedia = null;
        }
    }

    // A tapped link first ends the media playing; tapped again while its audio plays, it gives
    // the seek dialog instead.
    @Override
    public void onLinkRemoved(MediaItem controller) {
        // The link counts as playing only when both the service's audio link id and the media held
        // match it.
        tappedPlaying = controller.pageId == audioLinkId && controller.equals(playingMedia);
        if (tappedPlaying) {
            // The flag stays set, so the attach that follows this tap is skipped in
            // onLinkAttached.
            showAudioProgress();
            return;
        }
        if (playingMedia != null) {
            // The page view is cleared before the service is told to stop.
            if (turningFragment != null) turningFragment.clearMedia(playingMedia);
            PDFMediaService.send(this, PDFMediaService.ACTION_STOP);
            playingMedia = null;
        }
    }

    // The inline video goes full screen.
    @Override
    public void onVideoZoom(MediaItem item) {
        getDataFragment().getVideoController().mediaItem = item;
    }

    @Override
    public void onVideoCenterPlay(MediaItem item) {
        onVideoPlay(item);
    }

    // A video plays: the link audio stops.
    @Override
    public void onVideoPlay(MediaItem item) {
        if (audioLinkId != -1) {
            PDFMediaService.send(this, PDFMediaService.ACTION_STOP);
        }
        // The video becomes the media held, whatever was held before.
        playingMedia = item;
    }

    // 1: no video plays, 2: a video plays (the screen stays on).
    public void setVideoPlayState(int state) {
        if (turningFragment != null) {
            // Every value other than 2 gives mode 1.
            turningFragment.setKeepScreenOn(state == 2 ? 2 : 1);
        }
    }

    public FullScreenVideoView getSharedVideoView() {
        return sharedVideoView;
    }

    public void setSharedVideoView(FullScreenVideoView videoView) {
        sharedVideoView = videoView;
    }

    // The full-screen player gives its video back to the inline player it came from.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MediaItem item = getDataFragment().getVideoController().mediaItem;
        // Without data the held item stays set, and only a later result with data clears it.
        if (requestCode == REQUEST_VIDEO && data != null && item != null && turningFragment != null) {
            MediaControlView view = turningFragment.findMediaView(item);
            if (view != null) {
                // When the player sent nothing, the play state defaults to 2 and the position to
                // 0.
                view.scrollToPosition(data.getIntExtra("KEY_PLAY_STATE", 2), data.getIntExtra("KEY_CURRENT_MEDIA_POSITION", 0), true);
            }
            // Cleared, so a later result is not applied to the same video again.
            getDataFragment().getVideoController().mediaItem = null;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The full-screen player reports back where the video stopped.
        if (intent.getComponent() != null && PDFVideoActivity.class.getName().equals(intent.getComponent().getClassName())) {
            startActivityForResult(intent, REQUEST_VIDEO);
        } else {
            super.startActivity(intent);
        }
    }

    // The audio seek dialog: offset, position and end of the playing part, ratio, link and part.
    public String[] getAudioProgressParams() {
        // The order must match what the dialog expects. Values are the last ones broadcast, 0
        // before any broadcast, and the ratio is always "1".
        return new String[]{String.valueOf(audioStart), String.valueOf(audioTime), String.valueOf(audioEnd), "1",
                String.valueOf(audioLinkId), String.valueOf(audioPart)};
    }

    public void seekAudio(int seconds, int linkId, int urlIndex) {
        PDFMediaService.seek(this, seconds, linkId, urlIndex);
    }

    private void showAudioProgress() {
        // Both the flag and the tag lookup must be clear, so a repeated tap does not stack a
        // second dialog.
        if (!viewerState.audioProgressShowing && getFragmentManager().findFragmentByTag(TAG_AUDIO_PROGRESS) == null) {
            AudioProgressDialog.newInstance().show(getFragmentManager(), TAG_AUDIO_PROGRESS);
        }
    }

    public void hideViewerMenu() {
        if (toolbarFragment != null && viewerState.barsShown) {
            toolbarFragment.toggleBars();
        }
    }

    public void onTextViewerOpened() {
        hideViewerMenu();
    }

    // ToolbarListener

    @Override
    public void onQuitClicked() {
        quitViewer(true);
    }

    @Override
    public void onBookmarkClicked() {
        if (turningFragment != null) {
            turningFragment.toggleBookmarkCurrent();
        }
    }

    // Pauses or resumes the link audio.
    @Override
    public void onMediaControlButtonClicked(View v) {
        if (audioLinkId != -1) {
            PDFMediaService.send(this, PDFMediaService.ACTION_TOGGLE);
        }
    }

    public void jumpToPage(int page) {
        if (turningFragment != null) {
            turningFragment.jumpToPage(page);
        }
    }

    /**
     * Checks the answers of the page shown, or hides them again: the page's questions are graded,
     * saved and shown with their right answers.
     */
    public void toggleAnswers() {
        int page = bookState.displayPage;
        Boolean shown = bookState.answerShownMap.get(page);
        // A page with no entry counts as hidden, so the first toggle shows its answers.
        boolean show = shown == null || !shown;
        bookState.answerShownMap.put(page, show);
        bookState.originalPage = page;
        PdfQuestionUtil.updateLinkAnswers(false, false, bookState, show);
    }

    // Questions: a tapped question link asks for its answer.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionSelect(QuestionSelectEvent event) {
        final QuestionBankData data = event.data;
        // Nobody signed in, or no question data: no dialog opens.
        if (data == null || VVPApplication.instance.user == null) {
            return;
        }
        // The question shows as playing while the dialog is open. The dismiss listener sends
        // false, whichever way the dialog closes.
        EventBus.getDefault().post(new QuestionPlayStateEvent(data.id, true));
        DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EventBus.getDefault().post(new QuestionPlayStateEvent(data.id, false));
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.viewer_question_title)
                .setNegativeButton(android.R.string.cancel, null);
        // Type 4 takes typed text; every other type is multiple choice.
        if (data.type == 4) {
            final EditText input = new EditText(this);
            builder.setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Blank or space-only input saves nothing, and the earlier records stay.
                    if (!TextUtils.isEmpty(input.getText().toString().trim())) {
                        // Earlier records are cleared first, so only this answer is kept.
                        data.answerState.records.clear();
                        PdfQuestionUtil.addTextAnswer(data, input.getText().toString());
                        saveAnswer(data);
                    }
                }
            });
        } else {
            final ArrayList<QuestionSelectionItem> items = new ArrayList<>();
            // choices and items share indexes, so which in the click listener picks the matching
            // item.
            String[] choices = new String[data.answers.size()];
            for (int i = 0; i < choices.length; i++) {
                items.add(new QuestionSelectionItem(data.answers.get(i)));
                choices[i] = data.answers.get(i).content;
            }
            // null means nothing is checked when the dialog opens.
            builder.setMultiChoiceItems(choices, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    items.get(which).selected = isChecked;
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK with nothing checked still clears the earlier records and saves.
                    data.answerState.records.clear();
                    PdfQuestionUtil.applySelections(data, items);
                    saveAnswer(data);
                }
            });
        }
        builder.setOnDismissListener(dismiss).show();
    }

    private void saveAnswer(final QuestionBankData data) {
        // The view is told on the main thread first; the database write follows on the executor.
        EventBus.getDefault().post(new QuestionViewRecycleEvent(data));
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                PdfQuestionUtil.saveAnswer(data);
            }
        });
    }

    // Whether the page shown has questions, and whether they are checked.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkState(LinkStateEvent event) {
        if (toolbarFragment != null) {
            toolbarFragment.showAnswerState(event.hasLinkPage, event.linkState);
        }
    }

    // BaseViewerActivity

    // The book is opened again for the member now signed in.
    @Override
    protected void onLoginSuccess() {
        recreateWithoutState();
    }

    @Override
    protected void onItemPurchased(int itemId, int itemType) {
        // Only a purchase of this very book reopens it.
        if (bookState != null && itemId == bookState.bookId) {
            recreateWithoutState();
        }
    }

    private void recreateWithoutState() {
        // The render task is cleared so the new instance starts its own load.
        clearRenderTask();
        // Finishing before starting gives a fresh instance with no saved state, and the same
        // intent carries KEY_BOOK_ID and KEY_BOOK_TYPE over.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onLayoutChanged() {
        if (turningFragment != null) {
            turningFragment.refreshPages();
        }
    }

    @Override
    public int[] getPageRange() {
        // {0, 0} before the book has loaded.
        return bookState == null ? new int[]{0, 0} : new int[]{bookState.currentPage, bookState.pairedPage};
    }

    // Any touch restarts the bars' hide timer.
    @Override
    protected void onViewerTouched() {
        if (toolbarFragment != null && viewerState.barsShown) {
            toolbarFragment.scheduleAutoHide();
        }
    }

    /**
     * Media loaded for the pages goes to the page views (with the view of the media playing);
     * the audio service reports the position and the state of a link's audio.
     */
    class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PDFMediaService.ACTION_PROGRESS.equals(action)) {
                audioLinkId = intent.getIntExtra(PDFMediaService.KEY_LINK_ID, -1);
                audioPart = intent.getIntExtra(PDFMediaService.KEY_URL_INDEX, 0);
                audioTime = intent.getIntExtra(PDFMediaService.KEY_CURRENT_TIME, 0);
                // Start and end arrive with only some progress reports; otherwise the last values
                // stay.
                if (intent.hasExtra(PDFMediaService.KEY_START_TIME)) {
                    audioStart = intent.getIntExtra(PDFMediaService.KEY_START_TIME, 0);
                    audioEnd = intent.getIntExtra(PDFMediaService.KEY_END_TIME, 0);
                }
            } else if (PDFMediaService.ACTION_STATE.equals(action)) {
                int linkId = intent.getIntExtra(PDFMediaService.KEY_LINK_ID, -1);
                // State 1 means playing. Any other state ends the current link's audio, but only
                // when it is for that link.
                if (intent.getIntExtra(PDFMediaService.KEY_STATE, 0) == 1) {
                    audioLinkId = linkId;
                } else if (linkId == audioLinkId) {
                    audioLinkId = -1;
                    if (playingMedia != null && playingMedia.pageId == linkId) {
                        onLinkFinished(playingMedia);
                    }
                }
            } else if ("com.bravano.vvportal.viewer.download.media.jump.over".equals(action)) {
                // The media of the link tapped is there now: the link does what it was tapped for.
                PdfLinkView link = fetchingLink;
                // The download must report this same link. Reports for other links are ignored,
                // and the waiting link stays.
                if (link != null && link.controller.pageId == intent.getIntExtra("jumpLinkId", -1)) {
                    // Cleared before replaying, so onLinkAttached can set it again if another part
                    // is still missing.
                    fetchingLink = null;
                    onLinkAttached(link, link.controller);
                }
            } else if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                // A page fetched first is there now: its view shows it.
                if (turningFragment != null && turningFragment.pageViewManager != null) {
                    turningFragment.pageViewManager.resetPage(intent.getIntExtra("jumpPageNo", 0));
                }
            } else if (turningFragment != null) {
                turningFragment.dispatchMediaState(mediaCacheManager.cacheMap, loadedPages, keptMediaView);
            }
        }
    }
}
