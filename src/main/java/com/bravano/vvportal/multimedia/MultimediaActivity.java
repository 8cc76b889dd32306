package com.bravano.vvportal.multimedia;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.ResourceListener;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.bookops.ViewerUtils;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.multimedia.entity.TrackItem;
import com.bravano.vvportal.multimedia.fragment.MultimediaFragment;
import com.bravano.vvportal.multimedia.fragment2.PlaylistFragment;
import com.bravano.vvportal.multimedia.lyric.LrcFragment;
import com.bravano.vvportal.multimedia.lyric.LyricParser;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.callback.ReaderCallback;
import com.bravano.vvportal.viewer.pageindex.PageGroup;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.MediaInfo;
import com.bravano.vvportal.viewer.state.PlayState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The audio and video player's screen. It hosts MultimediaFragment (track names and cover, through
 * the ReaderCallback it registers), LrcFragment (lyrics, tap to seek) and the course's lesson list
 * (PlaylistFragment), with a surface above them for a video lesson, and has MultimediaService play
 * the lesson: the one picked (KEY_BOOK_LESSON_ID) or the one last played, from where it was left,
 * or the first when that one is locked. Leaving the screen saves the position; the lesson plays on.
 */
public class MultimediaActivity extends BaseActivity implements ResourceListener {
    /**
     * The tags let a re-created screen find the fragments the FragmentManager restored, instead of
     * adding them again.
     */
    private static final String TAG_MAIN = "FRAG_MULTIMEDIA_MAIN";
    private static final String TAG_LRC = "FRAG_MULTIMEDIA_LRC";
    private static final String TAG_PLAYLIST = "FRAG_MULTIMEDIA_PLAYLIST";
    // How often the lyric line follows the position, in ms.
    private static final int TICK = 250;

    // The book whose media this screen plays.
    public int bookId;

    // The track and cover panel while it is attached, else null.
    protected ReaderCallback readerCallback;

    private final Handler handler = new Handler();
    private BookItem book;
    private BookCatalog course;
    private MediaInfo playing;
    /**
     * Only the ticker assigns this, and nothing clears it, so one set of lyrics serves the life of
     * the screen.
     */
    private PageGroup lyrics;
    private View playlistView;

    /**
     * Runs every TICK ms from onResume to onPause. At 250 ms the highlighted line trails the audio
     * by at most a quarter second.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Found by tag on each tick; while the fragment is not attached, lrc is null and that
            // tick's updates are skipped.
            LrcFragment lrc = (LrcFragment) getFragmentManager().findFragmentByTag(TAG_LRC);
            // A failed load returns null and is retried on every tick while the media has status
            // 1.
            if (lyrics == null && playing != null && playing.status == 1) {
                lyrics = LyricParser.loadLrc(bookId, playing.pageNo, playing.description);
                if (lyrics != null && lrc != null) lrc.setLyrics(lyrics);
            }
            // Runs only while the service plays this book, so another book's position never moves
            // these lyrics.
            if (lyrics != null && lrc != null && isPlayingHere()) {
                lrc.updateCurrentLine(LyricParser.getCurrentLineIndex(MultimediaService.getPosition(), lyrics));
            }
            // Reposts itself. onPause removes it, and onResume starts it again.
            handler.postDelayed(this, TICK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia);
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        playlistView = findViewById(R.id.fl_multimedia_playlist);
        ((SurfaceView) findViewById(R.id.sv_multimedia_video)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The service draws video onto this surface. It gets null on destroy, so it does
                // not keep a released surface.
                MultimediaService.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                MultimediaService.setSurface(null);
            }
        });
        // After a re-creation the FragmentManager restores both fragments, so they are added only
        // on a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fl_multimedia_main, MultimediaFragment.newInstance(), TAG_MAIN)
                    .add(R.id.fl_multimedia_lrc, LrcFragment.newInstance(), TAG_LRC).commit();
        }
        findViewById(R.id.btn_multimedia_lessons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaylist();
            }
        });
        // Runs on every creation, whether fresh or re-created.
        loadCourse(true);
    }

    // Reads the book and its course; the first time, then starts the lesson.
    private void loadCourse(final boolean start) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 db2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    // Both reads share the connections opened above. A failure is only logged, so
                    // the screen stays without a course.
                    final BookItem loadedBook = LocalDataRepository.getInstance().loadBookWithAll(db, db2, bookId);
                    final BookCatalog loadedCourse = BookDao2.getInstance().queryCourse(db2, bookId);
                    // The handler was created with the activity on the main thread, so
                    // onCourseLoaded touches views there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCourseLoaded(loadedBook, loadedCourse, start);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    private void onCourseLoaded(BookItem loadedBook, BookCatalog loadedCourse, boolean start) {
        // A missing book or course, or a course with no lessons, leaves the screen as it is;
        // mediaList.get(0) below needs at least one lesson.
        if (isFinishing() || loadedBook == null || loadedCourse == null || loadedCourse.mediaList.isEmpty()) return;
        book = loadedBook;
        if (!start) {
            // The lessons' download states as they are now.
            for (MediaInfo lesson : loadedCourse.mediaList) {
                // The freshly read lesson's colIndex and height go with the course held since
                // start; course itself is not replaced.
                ViewerUtils.updatePlaybackState(lesson.colIndex, lesson.height, course, null);
            }
            PlaylistFragment playlist = (PlaylistFragment) getFragmentManager().findFragmentByTag(TAG_PLAYLIST);
            if (playlist != null) playlist.setData(book, course);
            return;
        }
        course = loadedCourse;
        // A lesson number in the intent wins; without one, the course's current lesson is used.
        int lessonNo = getIntent().getIntExtra("KEY_BOOK_LESSON_ID", course.currentLesson);
        // picked is null when no lesson sits at that index, and the first lesson plays then.
        MediaInfo picked = ViewerUtils.getEntryAt(course, ViewerUtils.prevIndex(lessonNo));
        // A lesson past the trial of a course not open to this reader is locked, as its row is.
        int lock = BookViewUtils.getButtonType(book.sellStatus, book.checked);
        // Example: under lock 1 with readStatus 3, lesson 5 is locked and lesson 2 is not.
        boolean locked = picked != null && (lock == 1 || lock == 2) && picked.colIndex > book.readStatus;
        // A null pick or a locked pick falls back to the first lesson.
        playing = picked != null && !locked ? picked : course.mediaList.get(0);
        // The current lesson follows what actually plays, so a locked pick is never recorded as
        // current.
        course.currentLesson = playing.colIndex;
        // The surface is shown only for rowIndex 3; otherwise it is GONE and frees its space for
        // the panels.
        findViewById(R.id.sv_multimedia_video).setVisibility(playing.rowIndex == 3 ? View.VISIBLE : View.GONE);
        PlayState state = new PlayState();
        // Playback resumes from the offset stored with the lesson.
        state.position = playing.offsetX;
        // The track index is the lesson's place in mediaList, not its lesson number.
        MultimediaService.play(this, new TrackItem(book, null, course, state, course.mediaList.indexOf(playing)));
        // Both return at once if the track panel has not registered its callback yet.
        notifyTrackInfo();
        notifyCover();
        if (getIntent().getBooleanExtra("KEY_OPEN_MEDIA_PLAYLIST", false)) {
            showPlaylist();
        }
    }

    private boolean isPlayingHere() {
        BookItem playingBook = MultimediaService.getPlayingBook();
        // False when nothing plays, or when the service plays another book.
        return playingBook != null && playingBook.id == bookId;
    }

    private void showPlaylist() {
        // There is nothing to list until the course has loaded.
        if (course == null) return;
        // The fragment is added only once; later calls just show its container again.
        if (getFragmentManager().findFragmentByTag(TAG_PLAYLIST) == null) {
            getFragmentManager().beginTransaction().add(R.id.fl_multimedia_playlist,
                    PlaylistFragment.newInstance(course, book, course.currentLesson, false), TAG_PLAYLIST).commit();
            // Reads the course again so the new list shows current download states.
            loadCourse(false);
        }
        playlistView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs both for a fresh add and for a fragment restored after re-creation.
        if (fragment instanceof PlaylistFragment) {
            ((PlaylistFragment) fragment).setListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick runs at once instead of after TICK ms.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        // Removed first, so no tick runs while the screen is paused.
        handler.removeCallbacks(ticker);
        // The position is kept for the next opening.
        if (course != null && isPlayingHere()) {
            // Saved only while this book plays, so another book's position never goes into this
            // course.
            ViewerUtils.saveCourseRecord(course, MultimediaService.getPosition());
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open lesson list before it leaves the screen.
        if (playlistView.getVisibility() == View.VISIBLE) {
            closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean hasCustomOrientation() {
        return true;
    }

    // True while the player wants the screen held in portrait: cover, lyrics and lessons stand
    // one above the other.
    public boolean shouldLockPortrait() {
        return true;
    }

    // Puts back the orientation the screen had before the player held it.
    public void restoreOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void setReaderCallback(ReaderCallback callback) {
        readerCallback = callback;
    }

    // Sends the current and next track names to the reader callback again.
    public void notifyTrackInfo() {
        if (readerCallback == null || playing == null) return;
        // When getEntryAt gives null, the next title sent is null.
        MediaInfo next = ViewerUtils.getEntryAt(course, course.mediaList.indexOf(playing) + 1);
        // onNoteSaved carries the current and next titles to the panel.
        readerCallback.onNoteSaved(null, playing.title, next != null ? next.title : null);
    }

    // Sends the current cover to the reader callback again: the course's cover once downloaded.
    public void notifyCover() {
        if (readerCallback == null || course == null) return;
        // A cover that is not downloaded yet makes FileInputStream throw FileNotFoundException,
        // which is caught below.
        File cover = FileCacheUtil.getBookFile(bookId, course.coverUrl);
        Bitmap image = null;
        try (InputStream in = new FileInputStream(cover)) {
            // decodeStream returns null for a file that is not an image, which also leads to the
            // default art.
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // not downloaded yet
        }
        if (image != null) {
            readerCallback.onImageReady(image);
        } else {
            // rowIndex 2 gets the audio art; every other value gets the video art.
            readerCallback.onPageChanged(playing.rowIndex == 2 ? R.mipmap.bg_def_audio : R.mipmap.bg_def_video);
        }
        readerCallback.onClose();
    }

    // The lyrics last loaded for the playing media, or null.
    public PageGroup getCurrentLrc() {
        return lyrics;
    }

    // The media now playing, or null.
    public MediaInfo getCurrentMediaInfo() {
        return playing;
    }

    // Moves playback to the given time in ms.
    public void seekTo(int millis) {
        // Seeks are ignored while the service plays another book.
        if (isPlayingHere()) MultimediaService.seekTo(millis);
    }

    // ----- ResourceListener: the lesson list -----

    // A lesson picked opens through the loading screen, as a lesson picked anywhere does; this
    // screen keeps its position as it closes.
    @Override
    public void selectLesson(MediaInfo mediaInfo) {
        ReadingTaskManager.getInstance().openBookLesson(this, bookId, false, book.rank, book.code, book.name,
                book.downloadState, mediaInfo.colIndex, false);
        // Finishing runs onPause, which saves this lesson's position before the loading screen
        // takes over.
        finish();
    }

    @Override
    public void onPreviewLessonClick(BookItem currentBook, MediaInfo mediaInfo) {
        // A preview lesson opens the same way as a picked one; currentBook is not used.
        selectLesson(mediaInfo);
    }

    @Override
    public void closeMenu() {
        playlistView.setVisibility(View.GONE);
    }

    @Override
    public void startDownload(MediaInfo mediaInfo) {
        // The lesson is keyed by its lesson number (colIndex), not its index in the list.
        PageLoader.getInstance().jumpToPage(bookId, book.downloadState, 3, true, mediaInfo.colIndex);
    }

    @Override
    public void pauseDownload(MediaInfo mediaInfo) {
        // Uses the same colIndex key as startDownload.
        PageLoader.getInstance().clearPage(bookId, mediaInfo.colIndex);
    }

    // A lesson past the trial of a paid course: the course is bought as on its detail page.
    @Override
    public void requestBuy() {
        String price = getString(R.string.book_detail_price, book.price);
        DialogHelper.showPayDialog(getFragmentManager(), book.id, -1, 1, book.coverUrl, 1,
                ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false), book.itemTitle, price,
                new PayDialogFragment.Listener() {
                    @Override
                    public void onPayResult(boolean ordered) {
                        // Reloads with start false: the lesson list refreshes its states and
                        // playback is not restarted.
                        if (ordered) loadCourse(false);
                    }
                }, false, book.tags, PayHelper.findFirstAvailable(book.tags), "", price);
    }

    // A lesson past the trial of a course free to members.
    @Override
    public void requestLogin() {
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, false, new LoginDialogFragment.Listener() {
            @Override
            public void onLoginResult(boolean success) {
                // Reloads with start false: the lesson list refreshes its states and playback is
                // not restarted.
                if (success) loadCourse(false);
            }
        });
    }
}
