/*
 * Shows up to three counts in a row aligned to the end: praise, comment and share, each only when
 * the BookPage's matching show flag is 1. bindNews sets the counts for a page; expandNews and
 * collapseNews change that page's praise state and count in place, then redraw. A tap on the
 * praise count changes nothing by itself: onClick reads the praised state cached by the last
 * redraw and hands the view to the listener's onExpand or onCollapse.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.model.BookPage;

/**
 * The praise, comment and share counts under a news page. Tapping the praise count asks the
 * listener to praise the page (onExpand) or take the praise back (onCollapse).
 */
public class NewsExpand extends LinearLayout implements View.OnClickListener {

    public interface Listener {
        void onExpand(NewsExpand view);

        void onCollapse(NewsExpand view);
    }

    private final TextView praiseView;
    private final TextView commentView;
    private final TextView shareView;
    private Listener listener;
    /**
     * Copy of the page's isPraised from the last showCounts; onClick picks onCollapse or onExpand
     * from it.
     */
    private boolean praised;

    public NewsExpand(Context context) {
        this(context, null);
    }

    public NewsExpand(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        praiseView = addCount(context);
        // Only the praise count takes taps; the comment and share counts are for display.
        praiseView.setOnClickListener(this);
        commentView = addCount(context);
        shareView = addCount(context);
    }

    private TextView addCount(Context context) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTextColor(getResources().getColor(R.color.text_news_count));
        int padding = getResources().getDimensionPixelSize(R.dimen.iv_news_cover_margin);
        // Left padding spaces the counts apart; top and bottom get half of it.
        tv.setPadding(padding, padding / 2, 0, padding / 2);
        addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    public void setNewsExpandListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the counts the page asks for; returns whether any is shown (the bar is hidden
     * otherwise).
     */
    public boolean bindNews(BookPage news) {
        praiseView.setVisibility(news.showPraise == 1 ? VISIBLE : GONE);
        commentView.setVisibility(news.showComment == 1 ? VISIBLE : GONE);
        shareView.setVisibility(news.showShare == 1 ? VISIBLE : GONE);
        showCounts(news);
        // Any one flag equal to 1 keeps the bar visible; every other value, such as 0 or 2, counts
        // as off.
        boolean shown = news.showPraise == 1 || news.showComment == 1 || news.showShare == 1;
        setVisibility(shown ? VISIBLE : GONE);
        return shown;
    }

    /** Marks the page praised by the user and counts the praise. */
    public void expandNews(BookPage news) {
        // The isPraised guard makes a repeated call harmless: a second expand does not count the
        // same praise twice.
        if (!news.isPraised) {
            news.isPraised = true;
            news.upCount++;
        }
        showCounts(news);
    }

    /** Takes the user's praise back. */
    public void collapseNews(BookPage news) {
        if (news.isPraised) {
            news.isPraised = false;
            // Floored at zero, so a page marked praised with upCount 0 stays at 0 instead of going
            // to -1.
            news.upCount = Math.max(0, news.upCount - 1);
        }
        showCounts(news);
    }

    private void showCounts(BookPage news) {
        praised = news.isPraised;
        // Both praise strings take the count as their format argument; the colour below switches
        // together with the string.
        praiseView.setText(getResources().getString(
                praised ? R.string.ui2_news_praised : R.string.ui2_news_praise, news.upCount));
        praiseView.setTextColor(getResources().getColor(praised ? R.color.text_news_praised : R.color.text_news_count));
        commentView.setText(getResources().getString(R.string.ui2_news_comments, news.commentCount));
        shareView.setText(getResources().getString(R.string.ui2_news_shares, news.shareCount));
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (praised) {
            listener.onCollapse(this);
        } else {
            listener.onExpand(this);
        }
    }
}
