/*
 * Builds a vertical, centred item in code: a frame holding the cover, with a type flag over its
 * top end corner, then a name of up to two lines and an intro of one. The child views are public,
 * so whoever binds the item sets the image, flag and texts on them directly; the flag starts
 * hidden. setCoverGroupH and resetCoverGroupH switch the frame between a fixed height and the
 * height of its content.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import cn.touchv.aj37cv1.R;

/**
 * One recommended series: a cover with its type flag, then its name and its intro.
 */
public class RecItemView extends LinearLayout {
    public final NetworkImageView coverView;
    public final ImageView flagView;
    public final TextView nameView;
    public final TextView infoView;

    private final FrameLayout coverGroup;

    public RecItemView(Context context) {
        this(context, null);
    }

    public RecItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        coverGroup = new FrameLayout(context);
        addView(coverGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        coverView = new NetworkImageView(context);
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The cover sits at the bottom centre of the frame, so when the frame is fixed taller than
        // the cover the spare space is left above it.
        coverGroup.addView(coverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        flagView = new ImageView(context);
        flagView.setVisibility(GONE);
        coverGroup.addView(flagView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));

        nameView = addText(context, 14, R.color.text_rec_name, 2);
        infoView = addText(context, 12, R.color.text_rec_info, 1);
    }

    /**
     * Each text fills the width and is centred; lines caps how many lines it shows, and longer
     * text is cut after that many.
     */
    private TextView addText(Context context, int sp, int colorId, int lines) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(colorId));
        tv.setMaxLines(lines);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /** Fixes the cover group's height, so covers of any shape line up at the bottom. */
    public void setCoverGroupH(int height) {
        // Changes the frame's layout params in place; they exist because the constructor always
        // adds the frame with params.
        coverGroup.getLayoutParams().height = height;
        coverGroup.requestLayout();
    }

    /** Lets the cover group take the cover's own height again. */
    public void resetCoverGroupH() {
        coverGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        coverGroup.requestLayout();
    }
}
