/*
 * Binds a channel's first series to one network cover image and an action button. The constructor
 * sizes the cover from LayoutDimens. bindData loads the cover path and lets
 * BookViewUtils.applyCoverState style the button and return the action code that later clicks use.
 * Cover clicks always go to the Callback, while button clicks depend on that stored code.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.BookViewUtils;

public class BookCoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ViewerActionListener listener;

    private int coverWidth;
    private int coverHeight;

    private NetworkImageView coverImage;
    private ImageView actionButton;
    /**
     * Starts at 2, so a button click before binding reaches the series branch, which stops there
     * because book is still null.
     */
    private int actionType;
    private Callback callback;

    private Series book;

    public BookCoverHolder(View itemView, ViewerActionListener listener, LayoutDimens config, Callback callback) {
        super(itemView);

        this.listener = listener;
        this.callback = callback;
        // Go by the values, not the names: the cover ends up with height config.bigCoverHeight and
        // width config.bigCoverWidth, because setupViews assigns coverWidth to the height and
        // coverHeight to the width.
        coverWidth = config.bigCoverHeight;
        coverHeight = config.bigCoverWidth;
        actionType = 2;

        findViews(itemView);
        setupViews();
    }

    private void findViews(View itemView) {
        coverImage = itemView.findViewById(R.id.iv_book_package_cover);
        actionButton = itemView.findViewById(R.id.btn_book_package_action);
    }

    private void onCoverClick(){
        callback.onOpen();
    }

    private void onActionClick(){
        // Code 0 behaves like a cover click. Code 2 reports the series with the fixed arguments 2
        // and -1 and two empty strings. Any other code does nothing.
        switch (actionType) {
            case 0:
                onCoverClick();
                break;

            case 2:
                if (book == null) break;
                listener.onAction(book.id,
                        2,
                        -1,
                        book.itemTitle, book.code, book.name, book.rank, book.thumb, book.tags, "", "");
                break;
        }
    }

    private void setupViews() {
        actionButton.setOnClickListener(this);

        coverImage.setOnClickListener(this);
        ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
        lp.height = coverWidth;
        lp.width = coverHeight;
    }

    public void bindData(Channel bookSet) {

        if(bookSet.series.isEmpty()) return;
        // book is assigned before the tag and book-list checks, so a later button click can act on
        // this series even when the cover was not reloaded.
        book = bookSet.series.get(0);

        // Reads the first tag before the book list is checked; a channel whose tag list is
        // empty is skipped, like one with no series.
        if(bookSet.type2.isEmpty()) return;
        String tag = bookSet.type2.get(0);

        if(book.bookList.isEmpty()) return;

        String path = ImageUtils.getChannelImagePath(bookSet.name, bookSet.channelIdentifier, book.name, tag);

        ImageUtils
                .setupNetworkImage(coverImage, path, -1);

        // The returned code replaces actionType and decides what the next onActionClick does.
        actionType = BookViewUtils.applyCoverState(book, actionButton);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_book_package_action:
                onActionClick();
                break;

            case R.id.iv_book_package_cover:
                onCoverClick();
                break;

        }
    }

    public interface Callback {
        void onOpen();
    }
}
