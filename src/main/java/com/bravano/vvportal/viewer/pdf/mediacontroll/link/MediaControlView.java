/*
 * Abstract base for an overlay that controls one media item on a book page. Subclasses implement
 * data binding, positioning and scrolling, hit testing, visibility, playback and cleanup, and the
 * public controller field holds the MediaItem being controlled.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.content.Context;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;

public abstract class MediaControlView extends RelativeLayout {

    public MediaItem controller;

    public MediaControlView(Context context) {
        super(context);
    }

    public abstract void setup();

    public abstract void updatePosition(int x, int y);

    public abstract void scrollToPosition(int x, int y, boolean byPinch);

    /**
     * fullPath is passed through to subclasses, which decide how it affects resolving the item's
     * files.
     */
    public abstract void bindData(MediaItem mediaItem, BookActivity ctx, BookState bookState, boolean fullPath);

    public abstract void setPlaying(boolean isPlaying);

    /**
     * Subclasses report whether the point lies inside this control, for routing touches.
     */
    public abstract boolean hitTest(float x, float y);

    public abstract void show();

    public abstract void hide();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void reset();

    public abstract void clear();

    public abstract void refresh();

    public abstract void recycle();

    public abstract void setDraggingStatus(boolean isDragging);
}
