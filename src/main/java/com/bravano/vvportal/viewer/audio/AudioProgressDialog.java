/*
 * Small seek dialog for audio in the book viewer. When its view is created it reads six position
 * values from the BookActivity and shows the current time and the total time. Progress broadcasts
 * for the same link and URL index move the bar, and when the reader lets go after dragging it, the
 * activity seeks to the chosen time. The dialog closes itself 3 seconds after it opens or after a
 * drag ends, and it sets the activity's audioProgressShowing flag while its view exists.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.bookops.ViewerUtils;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.DialogLayoutUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;

public class AudioProgressDialog extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener {
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private Handler handler;
    private DismissTask dismissTask;
    private ProgressReceiver progressReceiver;

    private BookActivity activity;

    /**
     * for linear-seek
     */
    private int baseOffset;
    /**
     * Times below are in seconds relative to baseOffset; a seek adds baseOffset back.
     */
    private int currentProgress;
    private int durationSec;
    private float ratio;
    private int linkId;
    private int urlIndex;

    /**
     * True while a finger is on the bar; progress broadcasts are ignored then.
     */
    private boolean tracking;
    private boolean fromUser;

    /**
     * Stays false until parseProgress succeeds, and until then the bar changes and broadcasts are
     * ignored.
     */
    private boolean ready;
    private int maxProgress;

    public static AudioProgressDialog newInstance() {
        return new AudioProgressDialog();
    }

    private void bindViews(View view) {
        currentTimeView = view.findViewById(R.id.tv_audio_prg_cur_time);
        seekBar = view.findViewById(R.id.sb_audio_progress);
        totalTimeView = view.findViewById(R.id.tv_audio_prg_total_time);
    }

    /**
     * Needs exactly six elements, and an empty element counts as 0. With
     * {"100","130","400","1.0","7","2"} it sets baseOffset 100, currentProgress 30 and durationSec
     * 300. A bad number stops parsing, so ready stays false, and fields parsed before it keep
     * their new values.
     */
    private void parseProgress(String[] elements) {
        if (elements != null && elements.length == 6) {
            try {
                baseOffset = TextUtils.isEmpty(elements[0]) ? 0 : Integer.parseInt(elements[0]);
                int startTime = TextUtils.isEmpty(elements[1]) ? 0 : Integer.parseInt(elements[1]);
                int endTime = TextUtils.isEmpty(elements[2]) ? 0 : Integer.parseInt(elements[2]);
                ratio = TextUtils.isEmpty(elements[3]) ? 0 : Float.parseFloat(elements[3]);
                linkId = TextUtils.isEmpty(elements[4]) ? 0 : Integer.parseInt(elements[4]);
                urlIndex = TextUtils.isEmpty(elements[5]) ? 0 : Integer.parseInt(elements[5]);

                ready = true;
                currentProgress = startTime - baseOffset;
                durationSec = endTime - baseOffset;
                ViewerUtils.showTime(currentTimeView, currentProgress);
                ViewerUtils.showTime(totalTimeView, durationSec);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void initState() {
        maxProgress = getResources().getInteger(R.integer.seek_bar_max);
        ready = false;
        // Created while the view is made; the dismiss methods and onDestroy use it.
        handler = new Handler();
        dismissTask = new DismissTask();
    }

    private void registerProgressReceiver() {
        progressReceiver = new ProgressReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bravano.vvportal.viewer.media.audio.progress.response");
        BroadcastSender.registerReceiver(progressReceiver, intentFilter);
    }

    private void bindSeekBar() {
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Removes any pending dismissal first, so only one 3000 ms timer runs at a time.
     */
    private void scheduleDismiss() {
        cancelDismiss();
        handler.postDelayed(dismissTask, 3 * 1000);
    }

    private void cancelDismiss() {
        handler.removeCallbacks(dismissTask);
    }

    @Override
    protected void onAttachContext(Context context) {
        // Any host other than a BookActivity fails here with a ClassCastException.
        activity = (BookActivity) getActivity();
    }

    public void dismissNow() {
        cancelDismiss();
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialog(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_audio_progress, container, false);
        // initState runs first because the seek bar, the dismiss timer and the scaling all need
        // handler and maxProgress. The views are bound before parseProgress writes the times into
        // them.
        initState();
        bindViews(view);
        bindSeekBar();
        registerProgressReceiver();
        parseProgress(activity.getAudioProgressParams());
        scheduleDismiss();
        activity.viewerState.audioProgressShowing = true;
        return view;
    }

    @Override
    public void onDestroy() {
        if (progressReceiver != null) {
            BroadcastSender.unregisterReceiver(progressReceiver);
        }

        // Removes every pending callback, including the dismiss task, so nothing runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        activity.viewerState.audioProgressShowing = false;
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (ready) {
            AudioProgressDialog.this.fromUser = fromUser;
            // Recomputes currentProgress from the bar position, maxProgress and durationSec, and
            // shows it as the current time.
            AudioProgressDialog.this.currentProgress = ViewerUtils.scaleProportionally(progress, maxProgress, durationSec);
            ViewerUtils.showTime(currentTimeView, currentProgress);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutUtil.setAudioProgressDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        // Reset so that letting go seeks only if the user moved the bar during this drag.
        fromUser = false;
        cancelDismiss();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (ready) {
            tracking = false;
            if (fromUser) {
                currentProgress = ViewerUtils.scaleProportionally(AudioProgressDialog.this.seekBar.getProgress(), maxProgress, durationSec);
                // Seeks to an absolute time, for example baseOffset 100 plus 150 relative gives
                // 250, along with the link and URL index this dialog was opened for.
                activity.seekAudio(baseOffset + currentProgress, linkId, urlIndex);
            }
            scheduleDismiss();
        }
    }

    class DismissTask implements Runnable {
        @Override
        public void run() {
            AudioProgressDialog.this.dismissAllowingStateLoss();
        }
    }

    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastSender.isActivityDestroyed(activity)) return;

            // Compares the action string by content, so any equal instance matches.
            if ("com.bravano.vvportal.viewer.media.audio.progress.response".equals(intent.getAction())) {
                int startTime = intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", currentProgress);
                int lId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
                int uIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);

                // Ignores updates while dragging, before parsing succeeds, or for a different
                // audio link or URL index.
                if (tracking || !ready || linkId != lId || urlIndex != uIndex)
                    return;
                // With currentProgress 30, durationSec 300 and maxProgress 1000 the ratio is 0.1
                // and the bar goes to 100. setProgress then calls onProgressChanged with fromUser
                // false.
                currentProgress = startTime - baseOffset;
                float ratio = (float) currentProgress / durationSec;
                seekBar.setProgress((int) (ratio * maxProgress));
            }
        }
    }
}
