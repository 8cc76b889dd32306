/*
 * Plays a link's audio parts in turn, driven only by the intents it is started with. ACTION_PLAY
 * stops any current link, stores the new link id and parts, and starts nextPart. nextPart skips
 * parts without a file and prepares a fresh MediaPlayer for the next one. onPrepared seeks to the
 * part's start, plays it and schedules progressTask. A reached end time, completion or error each
 * call nextPart again. When no parts remain, stopPlayback sends state 0 and clears the link. The
 * player, parts, part index, times and link id are shared by all of these and touched only on the
 * main thread.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the audio of the PDF links: the parts of a link one after another, each from its start
 * to its end time (seconds; an end of 0 plays to the end of the file). While it plays it sends
 * the position every half second, and a state when a link's audio starts and ends.
 */
public class PDFMediaService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_PLAY = "com.bravano.vvportal.viewer.media.audio.play";
    public static final String ACTION_SEEK = "com.bravano.vvportal.viewer.media.audio.seek";
    public static final String ACTION_TOGGLE = "com.bravano.vvportal.viewer.media.audio.toggle";
    public static final String ACTION_STOP = "com.bravano.vvportal.viewer.media.audio.stop";
    public static final String ACTION_PROGRESS = "com.bravano.vvportal.viewer.media.audio.progress.response";
    public static final String ACTION_STATE = "com.bravano.vvportal.viewer.media.audio.state";
    // The parts of the link: a list of maps with KEY_FILE_NAME, KEY_START_TIME and KEY_END_TIME.
    public static final String KEY_PARTS = "KEY_AUDIO_PARTS";
    public static final String KEY_LINK_ID = "KEY_AUDIO_PARAM_LINK_ID";
    public static final String KEY_URL_INDEX = "KEY_AUDIO_PARAM_URL_INDEX";
    public static final String KEY_CURRENT_TIME = "KEY_AUDIO_PARAM_CURRENT_TIME";
    public static final String KEY_START_TIME = "KEY_AUDIO_PARAM_START_TIME";
    public static final String KEY_END_TIME = "KEY_AUDIO_PARAM_END_TIME";
    // 1 while a link's audio plays, 0 once it ended or stopped.
    public static final String KEY_STATE = "KEY_AUDIO_STATE";

    /**
     * Null whenever no part is loaded; releasePlayer drops it before each new part.
     */
    private MediaPlayer player;
    private ArrayList<HashMap<String, String>> parts;
    /**
     * -1 means no link is playing. stopPlayback sends state 0 only while this is set, so a second
     * stop sends nothing.
     */
    private int linkId = -1;
    /**
     * ACTION_PLAY sets this to -1 so that the first ++ in nextPart lands on part 0.
     */
    private int partIndex;
    private int startTime;
    private int endTime;
    private final Handler handler = new Handler();
    /**
     * This task reposts itself every 500 ms even while the player is paused, so progress resumes
     * after a toggle. Only releasePlayer removes it.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                int seconds = player.getCurrentPosition() / 1000;
                // An end that is not after the start, 0 included, leaves the part to run to the
                // end of the file and to onCompletion. With start 10 and end 25, a position of
                // 25,400 ms gives 25 seconds, and playback moves to the next part.
                if (endTime > startTime && seconds >= endTime) {
                    // This returns without reposting: nextPart removes the task, and the next
                    // part's onPrepared schedules it again.
                    nextPart();
                    return;
                }
                BroadcastSender.sendBroadcast(new Intent(ACTION_PROGRESS).putExtra(KEY_CURRENT_TIME, seconds)
                        .putExtra(KEY_LINK_ID, linkId).putExtra(KEY_URL_INDEX, partIndex));
            }
            handler.postDelayed(this, 500);
        }
    };

    public static void play(Context context, int linkId, ArrayList<HashMap<String, String>> parts) {
        context.startService(new Intent(context, PDFMediaService.class).setAction(ACTION_PLAY)
                .putExtra(KEY_LINK_ID, linkId).putExtra(KEY_PARTS, parts));
    }

    public static void send(Context context, String action) {
        context.startService(new Intent(context, PDFMediaService.class).setAction(action));
    }

    /**
     * The seek is applied only when the link id and part index match the ones playing, so a seek
     * meant for an earlier link or part is ignored.
     */
    public static void seek(Context context, int seconds, int linkId, int urlIndex) {
        context.startService(new Intent(context, PDFMediaService.class).setAction(ACTION_SEEK)
                .putExtra(KEY_CURRENT_TIME, seconds).putExtra(KEY_LINK_ID, linkId).putExtra(KEY_URL_INDEX, urlIndex));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Stopping first sends state 0 for the previous link before state 1 goes out for the
            // new one.
            stopPlayback();
            linkId = intent.getIntExtra(KEY_LINK_ID, -1);
            parts = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra(KEY_PARTS);
            partIndex = -1;
            sendState(1);
            nextPart();
        } else if (ACTION_SEEK.equals(action)) {
            if (player != null && intent.getIntExtra(KEY_LINK_ID, -1) == linkId
                    && intent.getIntExtra(KEY_URL_INDEX, -1) == partIndex) {
                // The seek takes seconds and converts them to ms; a missing value seeks to the
                // part's start.
                player.seekTo(intent.getIntExtra(KEY_CURRENT_TIME, startTime) * 1000);
            }
        } else if (ACTION_TOGGLE.equals(action)) {
            if (player != null) {
                if (player.isPlaying()) player.pause();
                else player.start();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * An empty or non-numeric value becomes 0. For a start that means the beginning of the file;
     * for an end it means play to the file's end.
     */
    private static int seconds(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Starts the next part with a file, or ends the link's audio.
    private void nextPart() {
        releasePlayer();
        // The index is incremented before the size check. If setDataSource throws, the error is
        // logged, the player is released and the loop tries the next part.
        while (parts != null && ++partIndex < parts.size()) {
            HashMap<String, String> part = parts.get(partIndex);
            String file = part.get("KEY_FILE_NAME");
            if (TextUtils.isEmpty(file)) {
                continue;
            }
            startTime = seconds(part.get("KEY_START_TIME"));
            endTime = seconds(part.get("KEY_END_TIME"));
            try {
                player = new MediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setDataSource(file);
                // prepareAsync returns at once; playback begins in onPrepared.
                player.prepareAsync();
                return;
            } catch (Exception e) {
                ErrorLogger.log(e);
                releasePlayer();
            }
        }
        // This is reached when the parts are null or used up, and it ends the link's audio.
        stopPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.seekTo(startTime * 1000);
        mp.start();
        BroadcastSender.sendBroadcast(new Intent(ACTION_PROGRESS).putExtra(KEY_CURRENT_TIME, startTime)
                .putExtra(KEY_LINK_ID, linkId).putExtra(KEY_URL_INDEX, partIndex)
                .putExtra(KEY_START_TIME, startTime).putExtra(KEY_END_TIME, endTime > startTime ? endTime : mp.getDuration() / 1000));
        // Removing the task before posting keeps only one progress task pending.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 500);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        nextPart();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        nextPart();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would skip a further part.
        return true;
    }

    private void sendState(int state) {
        BroadcastSender.sendBroadcast(new Intent(ACTION_STATE).putExtra(KEY_LINK_ID, linkId).putExtra(KEY_STATE, state));
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stopPlayback() {
        releasePlayer();
        if (linkId != -1) {
            sendState(0);
        }
        linkId = -1;
        parts = null;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }
}
