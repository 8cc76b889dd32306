package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF Movie in a loop, scaled to fit and centred in the view.
 */
public class GifMovieView extends View {
    private Movie movie;
    private long startTime;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing is not supported by hardware layers.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        // Playback starts from the first frame each time a movie is set.
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without a movie or with an empty frame, which also keeps the scale
        // below from dividing by zero.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
        int duration = movie.duration();
        // Elapsed time wraps at the duration so the GIF loops; e.g. 2500 ms into a 1000 ms GIF
        // shows time 500.
        int time = duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0;
        movie.setTime(time);
        // The smaller ratio keeps the whole frame in view. E.g. a 100x50 GIF in a 300x300 view
        // scales by 3 and is centred 75 px from the top and bottom.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // one frame only when the GIF has no duration
        if (duration > 0) postInvalidateOnAnimation();
    }
}
