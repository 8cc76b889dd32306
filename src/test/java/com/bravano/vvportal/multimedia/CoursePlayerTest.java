/*
 * Runs the whole app from its start screen against the served store and opens courses by tapping
 * their covers, following the loading screen to the player and the playback service it starts.
 * Playback time is simulated by idling the paused main looper, with every served media source
 * reporting 8000 ms, so positions on MultimediaService and lyric colours can be checked after a
 * known span. The tests cover an audio course's lyrics, lesson list and kept position, a video
 * course with its lesson download, and lessons that are past the trial or no longer unlocked.
 */
package com.bravano.vvportal.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.FromStart;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download2.PageCache;
import com.bravano.vvportal.multimedia.playback.MultimediaService;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The course player from the store: an audio course's lessons with their lyrics, the lesson list
 * and the position kept; a video course through the Aliyun player and its download; a lesson past
 * the trial.
 */
public class CoursePlayerTest extends FromStart {
    /**
     * Started on the first openCourse of a test and reused by later calls in the same test.
     */
    private Activity store;

    // What a device's decoders would know of the served lessons: 8 s each.
    @Before
    public void knowTheMedia() {
        // Each media source prepares at once and lasts 8000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        for (int n = 1; n <= 2; n++) {
            // The video course's two lesson files report the same 8000 ms through the metadata
            // retriever.
            ShadowMediaMetadataRetriever.addMetadata(server.baseUrl() + "/files/harbor/media/knots-on-deck/lesson-" + n + ".avi",
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        }
    }

    @Test
    public void anAudioLessonPlaysWithItsLyricLineFollowing() throws Exception {
        Activity player = openCourse("Harbor Songs");
        waitFor(() -> find(shown(player), "Morning Tide") != null && find(shown(player), "Next: The Night Boat") != null);
        // The lyric shows once downloaded; a line tapped moves the playback to it.
        tap(shown(player), "The boats go out together");
        // The position is the tapped line's time plus the 300 ms idled, which lands between 5000
        // and 6500 ms.
        play(300);
        assertTrue(MultimediaService.getPosition() >= 5000 && MultimediaService.getPosition() < 6500);
        assertEquals(highlight(), find(shown(player), "The boats go out together").getCurrentTextColor());

        // 1500 ms more reaches the next line, which takes the highlight from the tapped one.
        play(1500);
        assertEquals(highlight(), find(shown(player), "And the harbor wakes to hear").getCurrentTextColor());
        assertEquals(normal(), find(shown(player), "The boats go out together").getCurrentTextColor());
    }

    @Test
    public void theLessonListMovesToLessonTwo() throws Exception {
        Activity player = openCourse("Harbor Songs");
        tap(shown(player), "Lessons");
        tap(shown(player), "The Night Boat");
        // As in openCourse, the loading screen comes first and the player second.
        nextScreen();
        Activity next = nextScreen();
        startedService();
        waitFor(() -> find(shown(next), "The Night Boat") != null && find(shown(next), "Last track") != null);
        play(1000);
        assertTrue(MultimediaService.getPosition() >= 1000);
    }

    @Test
    public void theSoundPlaysOnWhenThePlayerClosesAndThePositionIsKeptAcrossAReopen() throws Exception {
        Activity player = openCourse("Harbor Songs");
        play(3000);
        back(player);
        // Back closes the player while the service keeps playing: after 1000 ms idled the position
        // has grown by at least 900.
        int left = MultimediaService.getPosition();
        play(1000);
        assertTrue(MultimediaService.getPosition() >= left + 900);
        Activity again = openCourse("Harbor Songs");
        waitFor(() -> find(shown(again), "Morning Tide") != null);
        play(100);
        // Reopening resumes from where playback stood after the first 3000 ms.
        assertTrue(MultimediaService.getPosition() >= 3000);
    }

    @Test
    public void aVideoCoursePlaysThroughTheAliyunPlayerAndItsListFollowsTheLessonsDownload() throws Exception {
        Activity player = openCourse("Knots on Deck");
        waitFor(() -> find(shown(player), "The Bowline") != null);
        // A lesson on the VOD service plays only through the Aliyun player.
        waitFor(() -> MultimediaService.getPosition() > 0);
        // The course's lessons download meanwhile; the list shows the lesson downloaded.
        tap(shown(player), "Lessons");
        // The lesson's action icon turns invisible once the lesson is downloaded.
        waitFor(() -> lessonAction(player, "The Bowline") != null && lessonAction(player, "The Bowline").getVisibility() == View.INVISIBLE);
        assertNull(find(player.findViewById(R.id.fl_multimedia_playlist), "Waiting"));
        // No request is left in the page cache once the course's download has finished.
        waitFor(() -> PageCache.getInstance().getRequest() == null);

        back(player);
        back(player);
        // The player screen of a video course is a MultimediaActivity, which exposes the media it
        // plays.
        MultimediaActivity again = (MultimediaActivity) openCourse("Knots on Deck");
        waitFor(() -> again.getCurrentMediaInfo() != null);
        assertNotNull(again.getCurrentMediaInfo().source);
        // On reopening, the source is a file on disk, so the lesson plays from its download.
        assertTrue(new File(again.getCurrentMediaInfo().source.filePath).isFile());
    }

    @Test
    public void aVideoCourseLeftWhileItDownloadsThenAnotherCourseOpensAndPlays() throws Exception {
        // The video course is left right away, while its download is still running.
        back(openCourse("Knots on Deck"));
        Activity other = openCourse("Harbor Songs");
        waitFor(() -> find(shown(other), "Morning Tide") != null);
        waitFor(() -> PageCache.getInstance().getRequest() == null);
        play(1000);
        // Playback follows the course opened second, not the one left during its download.
        assertEquals(1008, MultimediaService.getPlayingBook().id);
    }

    // The action icon of the lesson's row in the player's list, or null.
    private static View lessonAction(Activity player, String lesson) {
        TextView name = find(player.findViewById(R.id.fl_multimedia_playlist), lesson);
        // The icon sits in the same row as the lesson's title, so it is found through the title's
        // parent.
        return name == null ? null : ((View) name.getParent()).findViewById(R.id.ic_course_menu_lesson_action);
    }

    @Test
    public void aLessonPastTheTrialAsksForPurchase() throws Exception {
        Activity player = openCourse("Knots on Deck");
        tap(shown(player), "Lessons");
        tap(shown(player), "The Clove Hitch");
        // Choosing a lesson past the trial shows the payment dialog.
        waitFor(() -> player.getFragmentManager().findFragmentByTag("FRAG_PAY") != null);
        android.app.DialogFragment pay = (android.app.DialogFragment) player.getFragmentManager().findFragmentByTag("FRAG_PAY");
        assertNotNull(find(pay.getDialog().getWindow().getDecorView(), "Buy"));
        // No other screen is started; the player stays in front.
        assertNull(shadowOf(com.bravano.vvportal.VVPApplication.instance).peekNextStartedActivity());
    }

    @Test
    public void aLockedLessonLastPlayedLeavesThePlayerStartingAtTheFirst() throws Exception {
        back(openCourse("Knots on Deck"));
        // Lesson 2 was played last, under a time-limited purchase that has run out since.
        DbConnection2 db = DbConnectionManager2.getInstance().openDatabase();
        try {
            // Records lesson 2 as the last played for this member in course 1009.
            BookDao2.getInstance().updateCourseReadRecord(db, 1009, VVPApplication.instance.user.id, 2, 0, System.currentTimeMillis());
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
        }
        Activity player = openCourse("Knots on Deck");
        // The player opens on the first lesson, with the second shown as next, instead of on the
        // recorded one.
        waitFor(() -> find(shown(player), "The Bowline") != null && find(shown(player), "Next: The Clove Hitch") != null);
    }

    // The course's cover tapped in the store, the loading screen, the player and its playback.
    private Activity openCourse(String name) throws InterruptedException {
        if (store == null) {
            store = startApp();
        }
        // Taps the cover image in the course's store row.
        click(row(shown(store), name).findViewById(R.id.iv_img_list));
        nextScreen();
        Activity player = nextScreen();
        startedService();
        return player;
    }

    private static void play(long millis) {
        // Moves the paused main looper's clock forward, running every task due in that span,
        // including the player's progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int highlight() {
        // Colour of the lyric line being played; normal() gives the colour of the other lines.
        return com.bravano.vvportal.VVPApplication.instance.getResources().getColor(R.color.blue);
    }

    private static int normal() {
        return com.bravano.vvportal.VVPApplication.instance.getResources().getColor(R.color.lrc_def);
    }
}
