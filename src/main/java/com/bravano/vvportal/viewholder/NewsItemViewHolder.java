/*
 * Renders one BookPage in a news list. It picks one of three cover layouts from imagePosition by
 * rewriting the RelativeLayout rules of the time text, the text block and the cover. bindData
 * carries forward any larger counters when the same page id is rebound, then stores the page and
 * lays out the cover. After that it binds the expand control and the texts, and finally sets the
 * divider. Click, expand and collapse handlers read the stored page and call the
 * NoteActionListener.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.customview.NewsExpand;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;

public class NewsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, NewsExpand.Listener {
    private NetworkImageView coverImage;
    private TextView timeText, fromText, titleText, describeText;
    private View textLayout, contentView, splitView;
    private NewsExpand expand;

    /**
     * Null until the first bindData; every handler checks it before use.
     */
    private BookPage news;

    private final LayoutDimens config;
    private final NoteActionListener listener;

    public NewsItemViewHolder(View itemView, LayoutDimens config, NoteActionListener listener) {
        super(itemView);

        this.config = config;
        this.listener = listener;

        bindViews(itemView);
        setupListeners();
    }

    /**
     * Called only from the non-empty branch of layoutCover, after news has been stored.
     */
    private void loadCover() {
        NetworkImageView imageView = coverImage;
        ImageUtils.setupNetworkImage(imageView, news.imageUrl, -1);
    }

    private void bindViews(View base) {
        timeText = (TextView) base.findViewById(R.id.tv_news_time);
        fromText = (TextView) base.findViewById(R.id.tv_news_from);
        titleText = (TextView) base.findViewById(R.id.tv_news_title);
        describeText = (TextView) base.findViewById(R.id.tv_news_describe);
        coverImage = (NetworkImageView) base.findViewById(R.id.iv_news_cover);
        textLayout = base.findViewById(R.id.ll_news_text);
        contentView = base.findViewById(R.id.rl_news_content);
        expand = (NewsExpand) base.findViewById(R.id.news_expand_news);
        splitView = base.findViewById(R.id.inside_split_news);
    }

    /**
     * The last item hides the divider; any other item shows it with a top margin from
     * BookViewUtils.getScaledOffset.
     */
    private void setSplitVisibility(Channel section, boolean isLast) {
        if (isLast) {
            splitView.setVisibility(View.GONE);
        } else {
            splitView.setVisibility(View.VISIBLE);

            int offset = BookViewUtils.getScaledOffset(section);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) splitView.getLayoutParams();
            params.setMargins(0, offset, 0, 0);
        }
    }

    /**
     * Cover size for the two side layouts.
     */
    private void setLargeSize(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = config.newsCoverWidth;
        params.height = config.newsCoverHeight;
    }

    private void setMatchWidth(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the cover spans the row; its height comes
        // from newsItemWidth.
        params.width = -1;
        params.height = config.newsItemWidth;
    }

    private void setupListeners() {
        contentView.setOnClickListener(this);
        expand.setNewsExpandListener(this);
    }

    private void layoutCover() {
        // A null or empty imageUrl only hides the cover and leaves the previous rules untouched.
        if (TextUtils.isEmpty(news.imageUrl)) {
            coverImage.setVisibility(View.GONE);
        } else {
            coverImage.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
            // Every rule set by any branch is removed first, because a recycled holder still
            // carries the rules of the previous imagePosition; otherwise START_OF and END_OF, for
            // example, could both stay on the text block.
            timeParams.removeRule(RelativeLayout.BELOW);

            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
            textParams.removeRule(RelativeLayout.END_OF);
            textParams.removeRule(RelativeLayout.START_OF);
            textParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            textParams.removeRule(RelativeLayout.ALIGN_PARENT_END);

            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            imageParams.removeRule(RelativeLayout.BELOW);

            // 2 puts the cover at the end with the text to its start, 1 mirrors that, and any
            // other value puts a full-width cover above both.
            if (news.imagePosition == 2) {
                setLargeSize(coverImage);
                imageParams.setMargins(config.newsCoverMargin, 0, 0, 0);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                // In both side layouts the cover sits under the time text, while the time keeps
                // its top position because BELOW was removed from it.
                imageParams.addRule(RelativeLayout.BELOW, R.id.tv_news_time);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                textParams.addRule(RelativeLayout.START_OF, R.id.iv_news_cover);
            } else if (news.imagePosition == 1) {
                setLargeSize(coverImage);
                imageParams.setMargins(0, 0, config.newsCoverMargin, 0);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                imageParams.addRule(RelativeLayout.BELOW, R.id.tv_news_time);
                textParams.addRule(RelativeLayout.END_OF, R.id.iv_news_cover);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                setMatchWidth(coverImage);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                imageParams.setMargins(0, 0, 0, config.newsCoverMarginBottom);

                textParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_END);

                // Only the full-width layout moves the time text below the cover.
                timeParams.addRule(RelativeLayout.BELOW, R.id.iv_news_cover);
            }

            loadCover();
        }
    }

    public void bindData(int position, Channel section, Series item, BookPage news, boolean isLast) {
        // When rebinding the same page, keep the newer counters of the previous instance.
        if (this.news != null && this.news.id == news.id) {
            // Example: a previous upCount of 12 against an incoming 10 sets the incoming object's
            // upCount to 12; the passed BookPage is changed in place.
            if (this.news.upCount > news.upCount) {
                news.upCount = this.news.upCount;
            }
            if (this.news.commentCount > news.commentCount) {
                news.commentCount = this.news.commentCount;
            }
        }

        // Must be stored before layoutCover, which reads imageUrl and imagePosition from this
        // field.
        this.news = news;

        layoutCover();
        expand.bindNews(news);

        BookViewUtils.setDateText(news, timeText);
        BookViewUtils.setNoteText(news, titleText);
        TextViewUtil.setTextIfValid(describeText, news.summary);
        TextViewUtil.setTextIfValid(fromText, news.webFrom);

        // Runs last; isLast comes from the caller.
        setSplitVisibility(section, isLast);
    }

    @Override
    public void onExpand(NewsExpand view) {
        // Expands only if the listener reports a note for this page, then saves upCount
        // asynchronously under serviceId and serviceType.
        if (news != null && listener.hasNote(news)) {
            expand.expandNews(news);
            // kept for the member, so the next load shows the like
            DbTaskRunner.updateRecordAsync(news.serviceId, news.serviceType, news.upCount);
        }
    }

    @Override
    public void onCollapse(NewsExpand view) {
        // Collapse is gated by isNoteEnabled, not by hasNote.
        if (news != null && listener.isNoteEnabled(news)) {
            expand.collapseNews(news);
        }
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are dropped before the view id is checked.
        if (DisplayUtil.isActionThrottled()) return;

        // Only the content area is registered as a click target, so this case is the only one that
        // acts.
        switch (v.getId()) {
            case R.id.rl_news_content:
                if (news != null) {
                    listener.onNoteChanged(news);
                }
                break;
        }
    }
}
