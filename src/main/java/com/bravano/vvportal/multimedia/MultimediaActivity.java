package com.bravano.vvportal.multimedia;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.viewer.callback.ReaderCallback;
import com.bravano.vvportal.viewer.pageindex.PageGroup;
import com.bravano.vvportal.viewer.state.MediaInfo;

/**
 * The audio and video player's screen. It hosts MultimediaFragment (track names and cover, through
 * the ReaderCallback it registers) and LrcFragment (lyrics, tap to seek); its player comes with the
 * multimedia part. What is here is what those fragments and the app's orientation rules
 * (util.DisplayUtil) ask of it.
 */
public abstract class MultimediaActivity extends BaseActivity {

    // The book whose media this screen plays.
    public int bookId;

    // The track and cover panel while it is attached, else null.
    protected ReaderCallback readerCallback;

    @Override
    public boolean hasCustomOrientation() {
        return true;
    }

    // True while the player wants the screen held in portrait.
    public abstract boolean shouldLockPortrait();

    // Puts back the orientation the screen had before the player held it.
    public abstract void restoreOrientation();

    public void setReaderCallback(ReaderCallback callback) {
        readerCallback = callback;
    }

    // Sends the current and next track names to the reader callback again.
    public abstract void notifyTrackInfo();

    // Sends the current cover to the reader callback again.
    public abstract void notifyCover();

    // The lyrics last loaded for the playing media, or null.
    public abstract PageGroup getCurrentLrc();

    // The media now playing, or null.
    public abstract MediaInfo getCurrentMediaInfo();

    // Moves playback to the given time in ms.
    public abstract void seekTo(int millis);
}
