/*
 * Binds one BookItem into a catalog row: the constructor looks up the child views once, and bind()
 * stores the book, sizes the cover box, fills the text fields, starts the cover load through
 * ImageUtils, and sets the price labels and the type flag. A tap anywhere on the row passes the
 * book from the latest bind to the CatalogListener, unless DisplayUtil reports the action as
 * throttled. onClick calls the listener directly, so a non-null listener is expected through
 * setListener before rows can be tapped.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;

public class BookItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private NetworkImageView cover;
    private TextView nameText, originalPriceText, currentPriceText, authorText, introText;
    private ImageView typeFlag;
    private CatalogListener listener;
    private BookItem book;
    /**
     * Set on each bind from the book's downloadState and read by applyCoverSize, where true
     * selects a square cover box instead of coverWidth by coverHeight.
     */
    private boolean isTall;

    /**
     * Used unchanged as LayoutParams sizes, which Android reads as pixels.
     */
    private final int coverWidth;
    private final int coverHeight;

    public BookItemHolder(View itemView, int coverWidth, int coverHeight) {
        super(itemView);
        itemView.setOnClickListener(this);
        bindViews(itemView);
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }
    
    private void bindViews(View v) {
        cover = (NetworkImageView) v.findViewById(R.id.item_book_cover);
        nameText = (TextView) v.findViewById(R.id.more_book_book_name);
        introText = (TextView) v.findViewById(R.id.more_book_book_intro);
        originalPriceText = (TextView) v.findViewById(R.id.tv_more_book_original_price);
        currentPriceText = (TextView) v.findViewById(R.id.tv_more_book_current_price);
        authorText = (TextView) v.findViewById(R.id.more_book_book_author);
        typeFlag = (ImageView) v.findViewById(R.id.iv_book_type_flag);
    }
    
    private void bindPrices(BookItem book, Resources rs) {
        BookViewUtils.bindPriceLabels(book, rs, originalPriceText, currentPriceText);
    }

    /**
     * Edits the cover's existing LayoutParams in place. Width is always coverWidth. Height is
     * coverWidth when isTall, otherwise coverHeight. For example, with 120 and 160, a tall book
     * gets 120 by 120 and any other book gets 120 by 160.
     */
    private void applyCoverSize() {
        int h = isTall ? coverWidth : coverHeight;

        ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
        layoutParams.height = h;
        layoutParams.width = coverWidth;
    }

    public void bind(int position, BookItem book) {
        this.book = book;
        // isTall has to be set before applyCoverSize reads it on the next line, or the box would
        // use the previous book's shape.
        isTall = AppStateChecks.isTypeTwoToFour(book.downloadState);

        applyCoverSize();
        // init
        Resources rs = VVPApplication.instance.getResources();
        TextViewUtil.setTextIfValid(authorText, book.coverUrl);
        TextViewUtil.setTextOrFallback(nameText, book);
        TextViewUtil.setTextIfValid(introText, book.url);
        // The cover path is built from the book's downloadState, code, name and tag. The same
        // downloadState is then handed to setupNetworkImage.
        String coverUrl = ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false);
        ImageUtils.setupNetworkImage(cover, coverUrl, book.downloadState);
        bindPrices(book, rs);
        //书籍类型标记
        BookViewUtils.setFlagIcon(typeFlag, book.flag);
    }

    @Override
    public void onClick(View v) {
        if (DisplayUtil.isActionThrottled()) return;

        listener.onCatalogSelected(book);
    }

    /**
     * A null argument is ignored, so an already set listener is kept rather than cleared.
     */
    public void setListener(CatalogListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }
}
