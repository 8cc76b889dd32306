package com.bravano.vvportal.util2;

import com.bravano.vvportal.VVPApplication;

/**
 * Sizes for the EPUB page engine.
 */
public class BitmapRecycler {

    // The reader's font size (in sp) as the engine's pixel size on this screen. The line spacing
    // sets only the engine's spacing values, which the caller works out from it.
    public static int scaleFontSize(int lineSpacing, int fontSize) {
        // scaledDensity includes the system font scale. For example, 16 sp at 2.625 gives 42 px.
        return Math.round(fontSize * VVPApplication.instance.getResources().getDisplayMetrics().scaledDensity);
    }
}
