/*
 * Shows one purchased item from a DownloadTask in a RecyclerView row: a cover sized from the
 * dimensions given at construction, a type flag, the name, the validity period, a tag line and a
 * download button whose look follows the task's level. bind stores the task and row position, then
 * fills every view, and the download state it records there decides whether a later button click
 * is forwarded. Clicks on the cover or the button pass a shared throttle check and then go to the
 * PurchaseListener set through setListener.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;

public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private PurchaseListener listener;
    /**
     * Row index set on each bind and handed back in every listener call.
     */
    public int position;
    private DownloadTask purchaseItem;

    private final int coverWidth;
    private final int coverHeight;

    private View coverContainer;
    private NetworkImageView coverImage;
    private ImageView flagImage;
    private TextView nameView;
    private TextView validPeriodView;
    private TextView authorView;
    private TextView downloadButton;

    /**
     * Set in updateDownloadButton: 1 for task level 3, 2 for levels 1 and 4, and 3 for any other
     * level; only 3 lets a button click through.
     */
    private int downloadState;

    public PurchaseHolder(View itemView, int coverWidth, int coverHeight) {
        super(itemView);

        bindViews(itemView);
        this.coverWidth  = coverWidth;
        this.coverHeight = coverHeight;

        // Runs after bindViews, since it attaches this holder to the button and cover found there.
        setupListeners();
    }

    /** Bind all views from inflated layout */
    private void bindViews(View view) {
        coverImage     = (NetworkImageView) view.findViewById(R.id.purchase_cover);
        coverContainer = view.findViewById(R.id.rl_purchase_book_cover);
        flagImage      = (ImageView) view.findViewById(R.id.iv_book_type_flag);
        nameView       = (TextView) view.findViewById(R.id.tv_purchase_book_name);
        authorView     = (TextView) view.findViewById(R.id.tv_purchase_book_author);
        validPeriodView = (TextView) view.findViewById(R.id.tv_purchase_valid_period);
        downloadButton  = (TextView) view.findViewById(R.id.btn_purchase_download);
    }

    /** Configure download button appearance based on download task level */
    private void updateDownloadButton(DownloadTask item, Resources res) {
        // The button is visible only for a paused task whose item is not a special page; otherwise
        // it is INVISIBLE and still keeps its space in the layout.
        boolean showButton = !AppStateChecks.isSpecialPage(item.taskItem)
                && item.taskPaused;

        if (showButton) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.INVISIBLE);
        }

        if (item.taskLevel == 3) {
            // already downloaded
            downloadState = 1;
            // The button is made non-clickable, and onClick would also drop the tap because the
            // state is not 3.
            downloadButton.setClickable(false);
            downloadButton.setTextColor(res.getColor(R.color.book_detail_book_mark_border));
            downloadButton.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloaded));
            downloadButton.setText(res.getString(R.string.sts_18010));

        } else if (item.taskLevel == 1
                || item.taskLevel == 4) {
            // queued or downloading
            downloadState = 2;
            downloadButton.setClickable(true);
            downloadButton.setTextColor(res.getColor(R.color.white));
            downloadButton.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloading));
            downloadButton.setText(res.getString(R.string.sts_18008));

        } else {
            // ready to download
            downloadState = 3;
            downloadButton.setClickable(true);
            downloadButton.setTextColor(res.getColor(R.color.white));
            downloadButton.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_download));
            downloadButton.setText(res.getString(R.string.sts_18004));
        }
    }

    /** Toggle clickable state for download button and cover image together */
    private void setButtonsClickable(boolean clickable) {
        downloadButton.setClickable(clickable);
        coverImage.setClickable(clickable);
    }

    private void setupListeners() {
        downloadButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        setButtonsClickable(true);
    }

    /** Resize cover and container based on special status */
    private void adjustCoverSize() {
        // When the check passes the cover is made square, using coverWidth for both sides, while
        // the container always keeps coverHeight. With coverWidth 90 and coverHeight 120, a
        // passing item shows a 90 by 90 cover in a 120-tall container and any other item shows a
        // 90 by 120 cover.
        boolean isSpecial = AppStateChecks.isAllowedTransition(
                purchaseItem.taskDone, purchaseItem.taskState);

        ViewGroup.LayoutParams imgParams = coverImage.getLayoutParams();
        if (isSpecial) {
            imgParams.height = coverWidth;
        } else {
            imgParams.height = coverHeight;
        }
        imgParams.width = coverWidth;

        coverContainer.getLayoutParams().height = coverHeight;
    }

    /**
     * Bind purchase data to this holder view
     * @param item  download task data
     * @param pos   adapter position
     */
    public void bind(DownloadTask item, int pos) {
        purchaseItem = item;
        position = pos;

        adjustCoverSize();

        // resolve cover image path depending on download state
        String coverPath;
        // A finished task (taskDone 1) takes its cover path from buildFilePath and shows the flag
        // of its BookItem; any other task uses the list image path and hides the flag.
        if (item.taskDone == 1) {
            coverPath = ImageUtils.buildFilePath(item.taskState, item.taskPath, item.taskName, item.taskHash, false);

            if (item.taskItem != null) {
                // The cast assumes taskItem holds a BookItem whenever it is non-null.
                BookItem book = (BookItem) item.taskItem;
                BookViewUtils.setFlagIcon(flagImage, book.flag);
            }
        } else {
            coverPath = ImageUtils.getBookListImagePath(item.taskPath, item.taskName, item.taskHash);
            flagImage.setVisibility(View.GONE);
        }

        // White is shown while the image loads and when loading fails.
        coverImage.setDefaultImageResId(R.color.white);
        coverImage.setErrorImageResId(R.color.white);
        ImageUtils.setupNetworkImage(coverImage, coverPath, item.taskState);

        TextViewUtil.setTextIfValid(nameView, item.taskUrl);

        Resources res = VVPApplication.instance.getResources();
        BookViewUtils.setValidityText(validPeriodView, item.taskOwner, res, 0);

        // author / tag
        if (!TextUtils.isEmpty(item.taskTag)) {
            // The tag is prefixed with a fixed string resource; an empty or null tag passes null
            // to setTextIfValid instead.
            String tagText = res.getString(R.string.sts_11029) + item.taskTag;
            TextViewUtil.setTextIfValid(authorView, tagText);
        } else {
            TextViewUtil.setTextIfValid(authorView, null);
        }

        // Runs last so downloadState matches this item before any click arrives.
        updateDownloadButton(item, res);
    }

//***************************Callback*******************************************************************************

    public interface PurchaseListener {
        void onCoverClick(View view, DownloadTask purchaseItem, int position);
        void onDownloadClick(View view, DownloadTask purchaseItem, int position);
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

//*************************************View listener****************************************************************

    @Override
    public void onClick(View view) {
        // Rapid repeat clicks are dropped here when the shared throttle reports them, before
        // either listener method can run.
        if (DisplayUtil.isActionThrottled()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_purchase_download:
                // Download clicks reach the listener only in state 3; setListener must have been
                // called first, since the listener is used without a null check.
                if (downloadState == 3) {
                    listener.onDownloadClick(view, purchaseItem, position);
                }
                break;
            case R.id.purchase_cover:
                listener.onCoverClick(view, purchaseItem, position);
                break;
        }
    }

//*************************************end listener*****************************************************************

}
