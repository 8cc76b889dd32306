/*
 * Builds a horizontal title row in code: a bold title, a smaller subtitle, a weighted spacer, then
 * a "more" text that starts hidden. setTitles fills and shows or hides the three texts. Taps on
 * "more" go through onClick to the listener set last, and nothing happens when none is set.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

/**
 * Title row of a channel: its name, its second name and an optional "more" action.
 */
public class ChannelTitleBar extends LinearLayout implements View.OnClickListener {

    public interface MoreClickListener {
        void onMoreClick();
    }

    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView moreView;
    private MoreClickListener moreClickListener;

    public ChannelTitleBar(Context context) {
        this(context, null);
    }

    public ChannelTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // One margin dimension sets every side: left and right get all of it, top and bottom half,
        // so 24 px gives 24 on the sides and 12 above and below.
        int padding = getResources().getDimensionPixelSize(R.dimen.global_margin_h);
        setPadding(padding, padding / 2, padding, padding / 2);

        titleView = addText(context, 16, R.color.text_channel_title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleView = addText(context, 12, R.color.text_channel_subtitle);
        // The subtitle is set off from the title by half the margin on its left only.
        subtitleView.setPadding(padding / 2, 0, 0, 0);
        View space = new View(context);
        // This zero-width spacer with weight 1 takes all leftover width, so the "more" text is
        // pushed to the end of the row.
        addView(space, new LayoutParams(0, 1, 1f));
        moreView = addText(context, 13, R.color.text_channel_more);
        moreView.setText(R.string.ui2_channel_more);
        moreView.setOnClickListener(this);
        moreView.setVisibility(GONE);
    }

    private TextView addText(Context context, int sp, int colorId) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(colorId));
        tv.setSingleLine(true);
        addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * A null title or subtitle hides its text; showMore shows the "more" action.
     */
    public void setTitles(String title, String subtitle, boolean showMore) {
        setText(titleView, title);
        setText(subtitleView, subtitle);
        moreView.setVisibility(showMore ? VISIBLE : GONE);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Only null hides the view; an empty string still leaves it visible, taking its padding
        // and height.
        view.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setChannelTitleMoreClickListener(MoreClickListener listener) {
        this.moreClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (moreClickListener != null) moreClickListener.onMoreClick();
    }
}
