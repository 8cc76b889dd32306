/*
 * Shows one BookItem of a Series package as a clickable cover with a text label. bind sizes the
 * cover, works out a button type from the book's sellStatus and checked flag, and loads the image.
 * A tap on the cover turns that type and the book's readStatus into one of three actions: acting
 * on the whole series through the ViewerActionListener, closing through it, or handing the book to
 * ReadingTaskManager.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.util.TextViewUtil;

public class PackageContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Cover dimensions are kept as floats and truncated to int when applied.
     */
    private final float squareSize;
    private final float tallSize;
    private final Series series;
    private int priceType;
    private Activity activity;

    private NetworkImageView cover;
    private TextView contentText;
    private BookItem book;
    private ViewerActionListener actionListener;

    public PackageContentViewHolder(View itemView, Activity activity, float tallSize, float squareSize, Series series, ViewerActionListener actionListener) {
        super(itemView);
        this.activity = activity;
        this.squareSize = squareSize;
        this.tallSize = tallSize;
        this.series = series;
        this.actionListener = actionListener;

        bindViews(itemView);
        initListeners();
    }

    private void bindViews(View root) {
        cover = (NetworkImageView) root.findViewById(R.id.iv_package_content);
        contentText = (TextView) root.findViewById(R.id.tv_book_package_content);
    }

    /**
     * Width is always squareSize. Height is squareSize for items passing isTypeTwoToFour and
     * tallSize otherwise.
     */
    private void adjustCoverSize(boolean isRect) {
        ViewGroup.LayoutParams coverLP = cover.getLayoutParams();
        coverLP.width = (int) squareSize;

        if (isRect) {
            coverLP.height = (int) squareSize;
        } else {
            coverLP.height = (int) tallSize;
        }
    }

    private void initListeners() {
        cover.setOnClickListener(this);
    }

    public void bind(int position, BookItem item) {
        this.book = item;
        adjustCoverSize(AppStateChecks.isTypeTwoToFour(item.downloadState));

        //set button type
        priceType = BookViewUtils.getButtonType(item.sellStatus, item.checked);

        String img = ImageUtils.buildFilePath(item.downloadState, item.code, item.name, item.tag, false);
        ImageUtils.setupNetworkImage(cover, img, item.downloadState);

        TextViewUtil.setTextOrFallback(contentText, item);
    }

    @Override
    public void onClick(View v) {
        // Display mode 0 passes the series to onAction with 2, -1 and empty trailing strings, and
        // 1 calls onClose. Any other value hands the book's id, rank, code, name and downloadState
        // to ReadingTaskManager.openBookWithRecord with false.
        int buttonType = BookViewUtils.getDisplayMode(priceType, book.readStatus);

        if (buttonType == 0) {
            actionListener.onAction(series.id, 2
                    , -1, series.itemTitle, series.code, series.name
                    , series.rank, series.thumb, series.tags, "", "");

        } else if (buttonType == 1) {
            actionListener.onClose();

        } else {
            ReadingTaskManager.getInstance().openBookWithRecord(activity, book.id, false, book.rank, book.code, book.name, book.downloadState);
        }
    }
}
