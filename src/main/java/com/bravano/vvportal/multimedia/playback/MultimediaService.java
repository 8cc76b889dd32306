package com.bravano.vvportal.multimedia.playback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.Surface;

import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.multimedia.entity.TrackItem;
import com.bravano.vvportal.multimedia.event.MediaContinueEvent;
import com.bravano.vvportal.multimedia.event.MediaInterruptEvent;
import com.bravano.vvportal.multimedia.playback.player.AudioFocusHelper;
import com.bravano.vvportal.multimedia.playback.player.PlaybackController;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.state.MediaInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.functions.Consumer;

import java.io.File;

/**
 * Plays a course lesson in the background through one PlaybackController. The book it plays is
 * known app-wide: deleting that book stops it, opening another book pauses it and opening it again
 * resumes it, and paying for it lets its locked lessons play.
 */
public class MultimediaService extends Service implements PlaybackController.ControllerListener, AudioFocusHelper.FocusCallback {

    // The running service and the lesson it plays; null when nothing plays.
    private static MultimediaService instance;
    private static TrackItem playingItem;
    // The player screen's video surface while it shows one.
    private static Surface surface;

    private PlaybackController controller;

    /**
     * Plays lesson item.index of the item's course (item.pageLayout), starting the service if it
     * does not run yet.
     */
    public static void play(Context context, TrackItem item) {
        // Set before startService so onStartCommand finds the lesson. Calling play while the
        // service runs reopens the new lesson on the same controller.
        playingItem = item;
        context.startService(new Intent(context, MultimediaService.class));
    }

    // The book whose lesson is playing, or null.
    public static BookItem getPlayingBook() {
        TrackItem item = playingItem;
        return item != null ? item.book : null;
    }

    // The playing lesson's position in ms, 0 when nothing plays.
    public static int getPosition() {
        // instance is null before onCreate and after onDestroy, so both checks keep these calls
        // off a missing controller.
        return instance != null && playingItem != null ? instance.controller.getPosition() : 0;
    }

    public static void seekTo(int millis) {
        if (instance != null && playingItem != null) instance.controller.seek(millis);
    }

    public static void setSurface(Surface videoSurface) {
        // Kept statically so openLesson can hand the surface to a service created later.
        surface = videoSurface;
        if (instance != null) instance.controller.setSurface(videoSurface);
    }

    // Stops playback when it belongs to the given book.
    public static void stopByBookId(int bookId) {
        TrackItem item = playingItem;
        if (item != null && item.book != null && item.book.id == bookId) {
            // Cleared first, so getPlayingBook reports null at once even when no service instance
            // is running.
            playingItem = null;
            if (instance != null) instance.stopSelf();
        }
    }

    /**
     * After a purchase (type 1 a book, any other a series) the playing book counts as owned when it
     * or its series was bought, so its lessons past the trial play too.
     */
    public static void onItemPaid(int itemId, int type) {
        TrackItem item = playingItem;
        if (item == null || item.book == null) return;
        // Type 1 matches the book's own id. Any other type matches the series id in item.item, and
        // a missing series never matches.
        if (type == 1 ? item.book.id == itemId : item.item != null && item.item.id == itemId) {
            item.book.checked = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The service is passed as the context and as both listeners, the player's and the audio
        // focus one.
        controller = new PlaybackController(this, this, this);
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TrackItem item = playingItem;
        if (item != null) openLesson(item);
        // A killed service is not recreated. Playback starts again only through play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered before release so no event reaches a released controller.
        EventBus.getDefault().unregister(this);
        controller.release();
        instance = null;
        // Also covers the stopSelf paths that left playingItem set, such as an openMedia failure.
        playingItem = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // A lesson on the VOD service plays through the Aliyun player, from its file once downloaded.
    // Any other plays its file, downloaded or from the server, through the native player.
    private void openLesson(TrackItem item) {
        MediaInfo info = item.pageLayout.mediaList.get(item.index);
        if (!MediaInfo.isValidTrack(info.pageNo)) {
            File file = FileCacheUtil.getBookFile(info.trackIndex, info.cover);
            // A missing file, or a path that is a directory, falls back to the server path.
            controller.open(file.isFile() ? Uri.fromFile(file) : Uri.parse(PdfDownloadUtil.getPathByType(info.cover, 21)), false);
            return;
        }
        // The Aliyun player takes its source from openMedia, not from a uri.
        controller.open(null, true);
        // Applied after open so the surface reaches the player just opened.
        controller.setSurface(surface);
        // Failures arrive either thrown at once or later through the consumer. Both log and stop
        // the service.
        try {
            controller.openMedia(info, info.source != null, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    ErrorLogger.log(throwable);
                    stopSelf();
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            stopSelf();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaInterrupt(MediaInterruptEvent event) {
        controller.pausePlayback();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaContinue(MediaContinueEvent event) {
        // Only a paused controller is resumed.
        if (controller.isPaused()) controller.play();
    }

    // Starts where the lesson was left last time.
    @Override
    public void onPrepared(int duration) {
        TrackItem item = playingItem;
        // The saved position is used once, so a later prepare of the same item starts at 0.
        // Narrowing to int holds positions up to about 24 days in ms.
        if (item != null && item.viewerOptions.position > 0) {
            controller.seek((int) item.viewerOptions.position);
            item.viewerOptions.position = 0;
        }
        // Plays whether or not a seek was done.
        controller.play();
    }

    @Override
    public void onPlaybackEnded() {
        playingItem = null;
        stopSelf();
    }

    @Override
    public void onError(int what, int extra) {
        ErrorLogger.log("playback error " + what + "/" + extra);
        playingItem = null;
        stopSelf();
    }

    @Override
    public void onVideoSizeChanged() {
    }

    @Override
    public void onPlayStarted() {
    }

    @Override
    public void onBufferingUpdate() {
    }

    @Override
    public void onPlayPaused() {
    }

    // Audio focus: a short loss pauses or lowers the sound, a lasting loss pauses.
    @Override
    public void onResume() {
        // Full volume is restored first, undoing any duck, before resuming.
        controller.setVolume(1f, 1f);
        if (controller.isPaused()) controller.play();
    }

    @Override
    public void onStop() {
        controller.pausePlayback();
    }

    @Override
    public void onPause() {
        controller.pausePlayback();
    }

    @Override
    public void onDuck() {
        // Both channels drop to 20% while ducked.
        controller.setVolume(0.2f, 0.2f);
    }
}
