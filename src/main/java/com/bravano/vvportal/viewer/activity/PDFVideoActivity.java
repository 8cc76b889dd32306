/*
 * Plays one video in a full-screen window and reports where it stopped. Two fields, `position` and
 * `playing`, carry the state. `onCreate` seeds them. `onPause`, `ControlReceiver` and
 * `onCompletion` update them. `onSaveInstanceState` and `finish` write them out under the same
 * keys they were read from. `onPrepared` applies them once the player is ready. The close button,
 * a player error, a missing file and a stop broadcast all leave through `finish`, so each sets the
 * result before `onDestroy` unregisters the receiver and stops playback.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

/**
 * Plays the video of a PDF link full screen: the local file if it is there, else the server's,
 * from the position and in the play state the page's player had (KEY_PLAY_STATE 1 playing, 2
 * not). On leaving it gives both back to the viewer. A local "pdf_fullscreen_video_pause" or
 * "pdf_fullscreen_video_stop" for its link pauses or closes it.
 */
public class PDFVideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private FullScreenVideoView videoView;
    private ImageView posterView;
    private int linkId;
    /**
     * Playback position in milliseconds, as `VideoView` reports it, and whether playback should
     * run. Together they are the state handed back to the caller.
     */
    private int position;
    private boolean playing;
    private ControlReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pdf_video);
        Intent intent = getIntent();
        // Defaults to -1, while `ControlReceiver` compares against -2. A broadcast without a link
        // id therefore never matches, even when this activity was started without one.
        linkId = intent.getIntExtra("KEY_LINK_ID", -1);
        // After recreation the saved bundle wins over the launch extras, so a rotation resumes
        // from what `onSaveInstanceState` stored rather than from the original start point.
        Bundle state = savedInstanceState != null ? savedInstanceState : intent.getExtras();
        position = state != null ? state.getInt("KEY_CURRENT_MEDIA_POSITION") : 0;
        // With no bundle at all, or no `KEY_PLAY_STATE` key, playback starts; only a value other
        // than 1, such as 2, leaves it paused at the position.
        playing = state == null || state.getInt("KEY_PLAY_STATE", 1) == 1;

        posterView = (ImageView) findViewById(R.id.iv_pdf_video_poster);
        String poster = intent.getStringExtra("KEY_IMAGE_LOCAL_PATH");
        // The poster covers the video area until `onPrepared` hides it.
        if (FileUtil.isFileExists(poster)) {
            posterView.setImageBitmap(BitmapFactory.decodeFile(poster));
        }
        findViewById(R.id.btn_pdf_video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoView = (FullScreenVideoView) findViewById(R.id.vv_pdf_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        String local = intent.getStringExtra("KEY_VIDEO_LOCAL_PATH");
        String remote = intent.getStringExtra("KEY_VIDEO_NTE_PATH");
        // A local file is preferred even when a server path is also given.
        if (FileUtil.isFileExists(local)) {
            videoView.setVideoPath(local);
        } else if (!TextUtils.isEmpty(remote)) {
            videoView.setVideoURI(Uri.parse(remote));
        } else {
            // With neither source the activity closes before the receiver exists, which is why
            // `onDestroy` checks the receiver for null.
            Toast.makeText(this, R.string.viewer_link_file_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        receiver = new ControlReceiver();
        IntentFilter filter = new IntentFilter("pdf_fullscreen_video_pause");
        filter.addAction("pdf_fullscreen_video_stop");
        BroadcastSender.registerReceiver(receiver, filter);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        posterView.setVisibility(View.GONE);
        // Seeking before `start()` makes playback begin at the handed-over position (for example
        // 42000 ms) instead of at zero.
        videoView.seekTo(position);
        if (playing) {
            videoView.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resets the state so a recreation after the video has ended starts again from zero,
        // paused.
        position = 0;
        playing = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, R.string.viewer_video_failed, Toast.LENGTH_SHORT).show();
        finish();
        // Returning true marks the error as handled; per `MediaPlayer`, returning false would also
        // trigger `onCompletion`.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the video is running, the position is recorded and `playing` stays true, so saved
        // state will resume playback after recreation.
        if (videoView.isPlaying()) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        } else if (playing && videoView.getCurrentPosition() > 0) {
            position = videoView.getCurrentPosition();
            playing = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_CURRENT_MEDIA_POSITION", position);
        // 1 means playing and 2 paused, the same encoding `onCreate` reads.
        outState.putInt("KEY_PLAY_STATE", playing ? 1 : 2);
    }

    @Override
    public void finish() {
        // The player is read only once it has moved past zero. A video closed before it started,
        // say handed 5000 ms and state 2, returns those same values unchanged.
        if (videoView != null && videoView.getCurrentPosition() > 0) {
            playing = videoView.isPlaying();
            position = videoView.getCurrentPosition();
        }
        setResult(RESULT_OK, new Intent().putExtra("KEY_PLAY_STATE", playing ? 1 : 2)
                .putExtra("KEY_CURRENT_MEDIA_POSITION", position));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            BroadcastSender.unregisterReceiver(receiver);
        }
        videoView.stopPlayback();
        super.onDestroy();
    }

    class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying this activity's link id act; the others are ignored.
            if (intent.getIntExtra("KEY_LINK_ID", -2) != linkId) {
                return;
            }
            if ("pdf_fullscreen_video_pause".equals(intent.getAction())) {
                // Records the position and clears the flag so that `finish` and saved state report
                // a pause.
                position = videoView.getCurrentPosition();
                playing = false;
                videoView.pause();
            } else {
                // Any other action allowed by the filter is the stop action, which closes the
                // activity and returns the current state through `finish`.
                finish();
            }
        }
    }
}
