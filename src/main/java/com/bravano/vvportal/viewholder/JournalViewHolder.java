/*
 * Shows one BookPage that is fixed at construction. The constructor binds the views and fills them
 * right away, and no rebind path exists. Taps on the content area send the page to the
 * NoteActionListener. Expanding and collapsing the NewsExpand control are each gated by a listener
 * check, and a successful expand also saves the like count in the background.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.customview.NewsExpand;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;

public class JournalViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, NewsExpand.Listener {
    private NetworkImageView coverImage;
    private TextView timeText, fromText, titleText, descText;
    private View botView, allView, contentView;
    private NewsExpand newsExpand;

    private final LayoutDimens config;
    /**
     * Final and set only in the constructor, so this holder always shows the page it was created
     * with.
     */
    private final BookPage news;
    private final NoteActionListener callback;

    public JournalViewHolder(View itemView, LayoutDimens config, BookPage news, NoteActionListener callback) {
        super(itemView);
        this.config = config;
        this.news = news;
        this.callback = callback;

        bindViews(itemView);
        // bindData runs right after bindViews because it dereferences every looked-up view.
        bindData();

    }

    private void bindViews(View base) {
        coverImage = (NetworkImageView) base.findViewById(R.id.iv_journal_cover);
        timeText = (TextView) base.findViewById(R.id.tv_journal_from_time);
        fromText = (TextView) base.findViewById(R.id.tv_journal_from);
        titleText = (TextView) base.findViewById(R.id.tv_journal_title);
        descText = (TextView) base.findViewById(R.id.tv_journal_desc);
        botView = base.findViewById(R.id.bot_view_journal);
        contentView = base.findViewById(R.id.rl_journal_content);
        allView = base.findViewById(R.id.rl_journal_all);
        newsExpand = (NewsExpand) base.findViewById(R.id.news_expand_journal);
    }

    private void loadCover(NetworkImageView imageView, BookPage news) {
        // A null or empty journalImgUrl hides the cover; otherwise it is shown at the fixed
        // journal item size before loading.
        if (TextUtils.isEmpty(news.journalImgUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = config.journalItemHeight;
            params.width = config.journalContentWidth;

            ImageUtils.setupNetworkImage(imageView, news.journalImgUrl, -1);
        }
    }

    private void bindData() {
        contentView.setOnClickListener(this);
        newsExpand.setNewsExpandListener(this);

        ViewGroup.LayoutParams allParams = allView.getLayoutParams();
        allParams.width = config.journalPageWidth;

        loadCover(coverImage, news);

        // When bindNews returns true the bottom view is hidden, and when it returns false the
        // bottom view is shown.
        if (newsExpand.bindNews(news)) {
            botView.setVisibility(View.GONE);
        } else {
            botView.setVisibility(View.VISIBLE);
        }

        BookViewUtils.setDateText(news, timeText);
        BookViewUtils.setNoteText(news, titleText);
        TextViewUtil.setTextIfValid(descText, news.summary);
        TextViewUtil.setTextIfValid(fromText, news.webFrom);
    }

    /**
     * Empty; the position and count are ignored.
     */
    public void onLayoutChanged(int position, int count) {
    }

    @Override
    public void onClick(View view) {
        // Throttled taps are dropped before the page is passed on.
        if (DisplayUtil.isActionThrottled()) return;

        if (news != null) {
            callback.onNoteChanged(news);
        }
    }

    @Override
    public void onExpand(NewsExpand view) {
        // Expands only if the listener reports a note for this page, then saves upCount
        // asynchronously under the page's serviceId and serviceType.
        if (news != null && callback.hasNote(news)) {
            newsExpand.expandNews(news);
            // kept for the member, so the next load shows the like
            DbTaskRunner.updateRecordAsync(news.serviceId, news.serviceType, news.upCount);
        }
    }

    @Override
    public void onCollapse(NewsExpand view) {
        // Collapse uses isNoteEnabled, a different listener check from the hasNote check used for
        // expand.
        if (news != null && callback.isNoteEnabled(news)) {
            newsExpand.collapseNews(news);
        }
    }
}
