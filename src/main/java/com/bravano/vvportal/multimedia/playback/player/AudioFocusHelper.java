/*
 * Requests and gives up audio focus for the music stream and turns each focus change into one
 * FocusCallback call: gaining focus resumes, permanent loss stops, transient loss pauses, and loss
 * that allows ducking ducks.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    public interface FocusCallback {
        void onResume();
        void onStop();
        void onPause();
        void onDuck();
    }

    private FocusCallback callback;

    private AudioManager audioManager;

    public AudioFocusHelper(Context context, FocusCallback callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /**
     * True only when the system grants the request; this helper is the registered listener, so
     * later changes reach onAudioFocusChange.
     */
    public boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus value other than these four is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onResume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onDuck();
                break;
        }
    }
}
