package com.bravano.vvportal.multimedia;

import com.bravano.vvportal.activity.BaseActivity;

/**
 * The audio and video player's screen. Its player comes with the multimedia part; what is here is
 * what the app's orientation rules (util.DisplayUtil) ask of it.
 */
public abstract class MultimediaActivity extends BaseActivity {

    @Override
    public boolean hasCustomOrientation() {
        return true;
    }

    // True while the player wants the screen held in portrait.
    public abstract boolean shouldLockPortrait();

    // Puts back the orientation the screen had before the player held it.
    public abstract void restoreOrientation();
}
