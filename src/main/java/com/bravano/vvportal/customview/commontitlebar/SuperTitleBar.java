/*
 * Builds a horizontal title bar in code: the constructor reads the layout's attributes, then adds,
 * left to right, a logo, a back text, the title, a search box, a right-hand text and a "more" text
 * through addText and addButton. Clicks on these children come back to onClick, which finds the
 * clicked view by identity and forwards the click to the one TitleClickListener. The title and the
 * search box take weight 1, so they split the width the other buttons leave.
 */
package com.bravano.vvportal.customview.commontitlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

/**
 * A page's title bar: logo, back, title, search box, a right-hand text button and "more". The
 * layout picks the title (android:text) and which buttons show (stb* attributes).
 */
public class SuperTitleBar extends LinearLayout implements View.OnClickListener {
    private final ImageView iconView;
    private final TextView backView;
    private final TextView searchView;
    private final TextView rightView;
    private final TextView moreView;
    private TitleClickListener listener;

    public SuperTitleBar(Context context) {
        this(context, null);
    }

    public SuperTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The same horizontal margin pads the bar's ends and the search box, and is halved for
        // each child's side margins in addButton.
        int padding = getResources().getDimensionPixelSize(R.dimen.global_margin_h);
        setPadding(padding, 0, padding, 0);
        setBackgroundColor(getResources().getColor(R.color.bg_title_bar));

        // When the layout leaves an attribute out, the logo and search are shown and back and more
        // are hidden. The TypedArray is recycled once it has been read, before any child is built.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperTitleBar);
        CharSequence title = a.getText(R.styleable.SuperTitleBar_android_text);
        CharSequence right = a.getText(R.styleable.SuperTitleBar_stbRightText);
        boolean showIcon = a.getBoolean(R.styleable.SuperTitleBar_stbShowIcon, true);
        boolean showBack = a.getBoolean(R.styleable.SuperTitleBar_stbShowBack, false);
        boolean showSearch = a.getBoolean(R.styleable.SuperTitleBar_stbShowSearch, true);
        boolean showMore = a.getBoolean(R.styleable.SuperTitleBar_stbShowMore, false);
        a.recycle();

        iconView = new ImageView(context);
        iconView.setImageResource(R.mipmap.ic_title_logo);
        addButton(iconView, showIcon, 0);
        backView = addText(context, getResources().getString(R.string.ui2_title_back), showBack, 0);
        TextView titleView = addText(context, title, true, 1);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Drops the click listener that addButton set on the title, so taps on the title reach no
        // TitleClickListener method.
        titleView.setOnClickListener(null);
        // The search box is a TextView with a hint, not an editable field, so a tap on it only
        // calls onSearchClick.
        searchView = addText(context, null, showSearch, 1);
        searchView.setHint(R.string.sts_19008);
        searchView.setBackgroundColor(getResources().getColor(R.color.bg_title_search));
        searchView.setPadding(padding, padding / 2, padding, padding / 2);
        // Shown only when stbRightText is given; otherwise it is GONE and takes no width.
        rightView = addText(context, right, right != null, 0);
        moreView = addText(context, getResources().getString(R.string.ui2_channel_more), showMore, 0);
    }

    private TextView addText(Context context, CharSequence text, boolean shown, float weight) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(getResources().getColor(R.color.text_title_bar));
        addButton(tv, shown, weight);
        return tv;
    }

    private void addButton(View view, boolean shown, float weight) {
        view.setOnClickListener(this);
        view.setVisibility(shown ? VISIBLE : GONE);
        int margin = getResources().getDimensionPixelSize(R.dimen.global_margin_h) / 2;
        // A weighted child gets width 0 so its weight alone sets its width; an unweighted one
        // wraps its content. GONE children drop out of the row and give their space to the
        // weighted ones.
        LayoutParams lp = new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight);
        lp.setMargins(margin, 0, margin, 0);
        addView(view, lp);
    }

    public void setBtnSearchClickable(boolean clickable) {
        searchView.setClickable(clickable);
        // A disabled view delivers no clicks, so onSearchClick is not called while this is false.
        searchView.setEnabled(clickable);
    }

    public void setTitleClickListener(TitleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks made before a listener is set are dropped.
        if (listener == null) return;
        if (v == iconView) {
            listener.onIconClick();
        } else if (v == backView) {
            listener.onBackClick();
        } else if (v == searchView) {
            listener.onSearchClick();
        } else if (v == rightView) {
            listener.onRightClick();
        } else if (v == moreView) {
            listener.onMoreClick();
        }
    }
}
