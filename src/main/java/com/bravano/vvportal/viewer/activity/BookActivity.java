package com.bravano.vvportal.viewer.activity;

import com.bravano.vvportal.activity.BaseActivity;

/**
 * The book viewer's screen. Its pages, toolbars and media come with the viewer; what is here is
 * what the app's orientation rules (util.DisplayUtil) read of it.
 */
public abstract class BookActivity extends BaseActivity {
    public BookData bookData;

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
}
