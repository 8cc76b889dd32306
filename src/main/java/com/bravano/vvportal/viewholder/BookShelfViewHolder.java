/*
 * Binds one bookshelf entry into a cover tile with a name, price or progress text, a download
 * progress bar and a bottom action bar; the entry is a Progress that wraps either a single
 * BookItem (progressPage 1) or a Series. bind runs in a fixed order: media flags, cover size and
 * image, then the price/status text that decides itemState, then the bottom button that derives
 * buttonState from it, then the progress bar. A long press opens an operation panel, marks it as
 * pending in the shared PageStateListener and schedules its auto-hide on the shared Handler.
 * Clicks go to a BookActionListener with the row position and button state.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.PageStateListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;

public class BookShelfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Shared across rows. Its pending flag is set and cleared here, and whenever retryIfPending
     * returns true, clicks and long presses on the tile do nothing else.
     */
    private final PageStateListener pageStateListener;

    /**
     * Hosts the auto-hide timer. cancelHideDelay clears every callback and message on it, not only
     * this row's hideRunnable.
     */
    private final Handler handler;

    private final HideDelayRunnable hideRunnable;

    /**
     * itemWidth and itemHeight size the text area once in the constructor and size the cover on
     * every bind.
     */
    private final int itemWidth;

    private final int itemHeight;

    private final int layoutWidth;

    private final int layoutHeight;

    //1 member free, 2 buy, 3 read, 4 download
    private int itemState;

    //1 download, 2 member free, 3 buy, 4 downloading
    private int buttonState;

    /**
     * True when the bottom bar must stay off when the panel opens. bindBottomButton sets it first,
     * and only the free, buy, download and downloading states clear it.
     */
    private boolean bottomHidden;

    private ImageView bottomBtnIcon;

    private TextView bottomBtnText;

    private ImageView bookFlag;

    private ImageView typeFlag;

    public BookDownloadProgressBar progressBar;

    private TextView addCountText;

    private TextView priceText;

    private TextView nameText;

    private View deleteBtn;

    private NetworkImageView bookCover;

    private View bottomBg;

    /**
     * Adapter index from the last bind; it is passed to every listener call and to setPending.
     */
    public int position;

    /**
     * Mode 2 shows the delete button with the panel. In mode 1 a long press on a tile whose bottom
     * bar is hidden is consumed without opening a panel.
     */
    private int mode;

    private BookActionListener actionListener;

    private View textPosition;

    private View coverLayout;

    /**
     * Current entry. Its progressDone flag records whether the operation panel is open, so the
     * panel survives rebinding.
     */
    private Progress item;

    /**
     * isMedia drives the cover shape and the price text, and isMediaFlag picks the buy flag icon;
     * updateMediaFlags sets both from the same check.
     */
    private boolean isMedia;

    private boolean isMediaFlag;

    public BookShelfViewHolder(View itemView, PageStateListener pageStateListener, Handler handler, int itemWidth, int itemHeight, int layoutWidth, int layoutHeight) {
        super(itemView);
        bindViews(itemView);
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        bottomBg.setOnClickListener(this);

        this.pageStateListener = pageStateListener;
        this.handler = handler;
        this.hideRunnable = new HideDelayRunnable();

        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;

        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;

        adjustLayoutSize();
    }

    /**
     * Only single books can be media. For a Series both flags are reset, so values from a reused
     * holder do not carry over.
     */
    private void updateMediaFlags() {
        if (item.progressPage == 1) {
            BookItem book = (BookItem) item.progressItem;
            isMedia = AppStateChecks.isTypeTwoToFour(book.downloadState);
            isMediaFlag = AppStateChecks.isTypeTwoToFour(book.downloadState);
        } else {
            isMedia = false;
            isMediaFlag = false;
        }
    }

    /**
     * Shows a Series' addBookCount badge when it is non-zero. Zero counts and single books use
     * INVISIBLE, which keeps the badge's layout space.
     */
    private void updateAddCount() {
        if (item.progressPage == 2) {
            int count = ((Series) item.progressItem).addBookCount;

            if (count != 0) {
                addCountText.setVisibility(View.VISIBLE);
                TextViewUtil.setTextIfValid(addCountText, String.valueOf(count));
            } else {
                addCountText.setVisibility(View.INVISIBLE);
            }

        } else {
            addCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Default and error images are plain white. Books get a path built from their download state,
     * while series use their thumb and pass -1 as the state.
     */
    private void bindCover() {
        bookCover.setDefaultImageResId(R.color.white);
        bookCover.setErrorImageResId(R.color.white);

        if (item.progressPage == 1) {
            BookItem book = (BookItem) item.progressItem;
            String url = ImageUtils.buildFilePath(book.downloadState, item.progressItem.code, item.progressItem.name, item.progressItem.tag, false);
            ImageUtils.setupNetworkImage(bookCover, url, book.downloadState);
        } else {
            String url = ImageUtils.getBookListImagePath(item.progressItem.code, item.progressItem.name, ((Series) item.progressItem).thumb);
            ImageUtils.setupNetworkImage(bookCover, url, -1);
        }
    }

    /**
     * serial 3 maps to itemState 3 (read); any other serial maps to 4 (download).
     */
    private void setStateByType() {
        if (item.progressItem.serial != 3) {
            itemState = 4;
        } else {
            itemState = 3;
        }
    }

    /**
     * Resets the bottom bar to hidden and hides the corner flag; the show* state methods undo
     * this.
     */
    private void showBottomHidden() {
        bottomHidden = true;
        bookFlag.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the panel: clears progressDone, drops the auto-hide timer and tells the shared
     * listener nothing is pending (index -1). It then restores the add-count badge that
     * showOperationPanel hid.
     */
    private void hideOperationPanel() {
        item.progressDone = false;
        cancelHideDelay();

        pageStateListener.setPending(false, -1);

        bottomBg.setVisibility(View.INVISIBLE);
        deleteBtn.setVisibility(View.INVISIBLE);
        updateAddCount();
    }

    private void cancelHideDelay() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens the panel for index and schedules hideRunnable after the bs_long_click_dismiss_time
     * integer in milliseconds. Earlier timers are cleared first, so only the newest countdown
     * runs.
     */
    private void showOperationPanel(int index) {
        item.progressDone = true;
        cancelHideDelay();

        pageStateListener.setPending(true, index);

        if (mode == 2) {
            deleteBtn.setVisibility(View.VISIBLE);
        }
        // The bottom bar is not shown when bindBottomButton left it hidden, as for read items and
        // special pages.
        if (!bottomHidden) {
            bottomBg.setVisibility(View.VISIBLE);
        }
        addCountText.setVisibility(View.INVISIBLE);

        Resources res = VVPApplication.instance.getResources();
        handler.postDelayed(hideRunnable, res.getInteger(R.integer.bs_long_click_dismiss_time));
    }

    /**
     * Members-free and buy items always show an empty default bar. Otherwise the bar is reset to
     * default, then serial chooses: 0 keeps it, 3 hides it, and 1, 2 and 4 show seq as progress in
     * the downloading, default and waiting colours. Any other serial keeps the empty default bar.
     */
    private void updateProgress(Resources res) {
        if (itemState == 2 || itemState == 1) {
            showDefaultProgress(res);
            return;
        }

        showDefaultProgress(res);
        int startIndex = item.progressItem.serial;
        int endIndex = item.progressItem.seq;

        if (startIndex == 0) {
            showDefaultProgress(res);

        } else if (startIndex == 3) {
            progressBar.setVisibility(View.INVISIBLE);
        } else if (startIndex == 1) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressColor(res.getColor(R.color.bs_progress_downloading));
            progressBar.setProgress(endIndex);
        } else if (startIndex == 2) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressColor(res.getColor(R.color.bs_progress_default));
            progressBar.setProgress(endIndex);
        } else if (startIndex == 4) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressColor(res.getColor(R.color.bs_progress_waiting));
            progressBar.setProgress(endIndex);
        }
    }

    private void bindViews(View itemView) {
        coverLayout = itemView.findViewById(R.id.rl_bs_cover);
        textPosition = itemView.findViewById(R.id.bs_text_position);
        bookCover = (NetworkImageView) itemView.findViewById(R.id.bs_book_cover);
        bottomBtnIcon = (ImageView)itemView.findViewById(R.id.iv_bs_bottom_btn);
        bottomBtnText = (TextView)itemView.findViewById(R.id.tv_bs_bottom_btn);
        bottomBg = itemView.findViewById(R.id.bs_bottom_bg);
        bookFlag = (ImageView)itemView.findViewById(R.id.bs_book_flag);
        typeFlag = (ImageView)itemView.findViewById(R.id.iv_book_type_flag);
        progressBar = (BookDownloadProgressBar)itemView.findViewById(R.id.bs_pb);
        deleteBtn = itemView.findViewById(R.id.btn_bs_delete);
        nameText = (TextView)itemView.findViewById(R.id.tv_bs_book_name);
        priceText = (TextView)itemView.findViewById(R.id.tv_bs_book_price);
        addCountText = (TextView) itemView.findViewById(R.id.tv_add_count);
    }

    private void showDefaultProgress(Resources res) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressColor(res.getColor(R.color.bs_progress_default));
        progressBar.setProgress(0.0F);
    }

    private void bindPriceOrStatus(Resources res) {
        if (item.progressPage == 1) {
            bindBookPrice(res);
        } else {
            bindPackagePrice(res);
        }
    }

    /**
     * Sets itemState and the price text from sellStatus and checked. Status 3 unchecked becomes
     * buy with the effective price. Status 2 unchecked becomes member free only for a logged-in
     * user of type 2. In the other handled cases the state comes from serial and the progress text
     * is shown.
     */
    private void bindBookPrice(Resources res) {
        BookItem book = (BookItem) item.progressItem;
        int sellStatus = book.sellStatus;

        if (sellStatus == 3) {
            if (item.progressItem.checked) {
                setStateByType();
                showProgressPrice(res);
            } else {
                itemState = 2;
                showDiscountPrice(res);
            }
        } else if (sellStatus == 2) {
            if (item.progressItem.checked) {
                setStateByType();
            } else {
                if (VVPApplication.instance.user != null && VVPApplication.instance.user.type == 2) {
                    itemState = 1;
                } else {
                    setStateByType();
                }
            }
            showProgressPrice(res);
        } else if (sellStatus == 1 || sellStatus == 4) {
            setStateByType();
            showProgressPrice(res);
        }
    }

    /**
     * Unchecked series whose sellStatus passes isTypeTwoOrThree become buy items showing the level
     * price. All other series take their state from serial and show their book count.
     */
    private void bindPackagePrice(Resources res) {
        Series series = (Series) item.progressItem;
        boolean hasPrice = AppStateChecks.isTypeTwoOrThree(series.sellStatus);

        if (!item.progressItem.checked && hasPrice) {
            itemState = 2;
            showPriceText(res);
        } else {
            setStateByType();
            showItemCountText(res);
        }
    }

    /**
     * Must run after the price step because it reads itemState. Read items (3) and special pages
     * stay hidden. For download items (4), serial 1 or 4 shows the downloading button and any
     * other serial shows the download button.
     */
    private void bindBottomButton(Resources res) {
        showBottomHidden();
        switch (itemState) {
            case 1:
                showFreeState(res);
                break;
            case 2:
                showBuyState(res);
                break;
            case 3:
                showBottomHidden();
                break;
            case 4:
                if (!AppStateChecks.isSpecialPage(item.progressItem)) {
                    // bind overrides this visibility: it hides the bar again unless the panel is
                    // open.
                    bottomBg.setVisibility(View.VISIBLE);
                    if (item.progressItem.serial != 1 && item.progressItem.serial != 4) {
                        showDownloadState(res);
                    } else {
                        showDownloadingState(res);
                    }
                } else {
                    bottomBg.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private void showPriceText(Resources res) {
        TextViewUtil.setPriceText(res, priceText, item.progressItem.level);
    }

    private void showItemCountText(Resources res) {
        int itemCount = ((Series) item.progressItem).bookList.size();
        String itemCountString = String.format(res.getString(R.string.sts_19001), itemCount);

        TextViewUtil.setTextIfValid(priceText, itemCountString);
    }

    private void showDiscountPrice(Resources res) {
        BookItem book = (BookItem) item.progressItem;
        double effectPrice = TextViewUtil.getEffectivePrice(book);
        TextViewUtil.setPriceText(res, priceText, effectPrice);
    }

    /**
     * Media books show no text, an unstarted book (sortOrder 0) shows a fixed string, and any
     * other book shows a percentage. With downloadState 0 the ratio is sort/pageTotal*100, e.g.
     * sort 3 of 10 pages gives 30. Otherwise a single-page book uses progressRatio as it is.
     */
    private void showProgressPrice(Resources res) {
        BookItem book = (BookItem) item.progressItem;

        if (isMedia) {
            TextViewUtil.setTextIfValid(priceText, (String) null);
            return;
        }

        int sort = book.sortOrder;
        if (sort == 0) {
            TextViewUtil.setTextIfValid(priceText, res.getString(R.string.sts_19017));
        } else {
            float ratio;
            if (book.downloadState == 0) {
                ratio = ((float) sort) * 1/book.pageTotal * 100;
            } else {
                if (book.pageTotal <= 1) {
                    ratio = book.progressRatio;
                } else if (book.pageTotal > 1) {
                    // Whole pages plus the part of the current page, e.g. sort 3, pageTotal 10,
                    // progressRatio 0.5 gives 20 + 5 = 25.
                    ratio = ((float)(sort - 1)) * 1/book.pageTotal * 100 + ((float)book.progressRatio * 1/book.pageTotal) * 100;
                } else {
                    ratio = 0;
                }
            }

            // Clamps the ratio to 1..100, so a started book never shows 0. For example,
            // downloadState 0 with pageTotal 0 divides in float to Infinity, which is shown as
            // 100.
            if (ratio <= 0) {
                ratio = 1.0f;
            } else if (ratio > 100) {
                ratio = 100.0f;
            }
            TextViewUtil.setTextIfValid(priceText, String.format(res.getString(R.string.sts_19019), ratio));
        }
    }

    /**
     * Buy button: a series whose sellStatus passes isTypeThree gets the sts_13048 label and
     * everything else gets sts_13032. The corner flag uses the media variant when isMediaFlag is
     * set.
     */
    private void showBuyState(Resources res) {
        bottomHidden = false;

        buttonState = 3;
        bottomBg.setBackgroundColor(res.getColor(R.color.bs_btn_bg_buy));

        if (item.progressItem instanceof Series && AppStateChecks.isTypeThree(((Series) item.progressItem).sellStatus)) {
            TextViewUtil.setTextIfValid(bottomBtnText, res.getString(R.string.sts_13048));
        } else {
            TextViewUtil.setTextIfValid(bottomBtnText, res.getString(R.string.sts_13032));
        }

        bottomBtnIcon.setImageResource(R.mipmap.ic_bookshelf_buy);

        bookFlag.setVisibility(View.VISIBLE);

        if (isMediaFlag) {
            bookFlag.setImageResource(R.mipmap.ic_bs_flag_buy_meida);

        } else {
            bookFlag.setImageResource(R.mipmap.ic_bs_flag_buy);
        }
    }

    private void showFreeState(Resources res) {
        bottomHidden = false;

        buttonState = 2;

        bottomBg.setBackgroundColor(res.getColor(R.color.bs_btn_bg_free));
        TextViewUtil.setTextIfValid(bottomBtnText, res.getString(R.string.sts_12013));
        bottomBtnIcon.setImageResource(R.mipmap.ic_bookshelf_member_free);
        bookFlag.setVisibility(View.VISIBLE);
        bookFlag.setImageResource(R.mipmap.ic_bs_flag_login);
    }

    /**
     * Downloading button for serial 1 or 4. It leaves the corner flag hidden, as showBottomHidden
     * set it.
     */
    private void showDownloadingState(Resources res) {
        bottomHidden = false;

        buttonState = 4;

        bottomBg.setBackgroundColor(res.getColor(R.color.blue_transparent));
        TextViewUtil.setTextIfValid(bottomBtnText, res.getString(R.string.sts_18009));
        bottomBtnIcon.setImageResource(R.mipmap.ic_bookshelf_downloading);
    }

    private void showDownloadState(Resources res) {
        bottomHidden = false;

        buttonState = 1;

        bottomBg.setBackgroundColor(res.getColor(R.color.blue_transparent));
        TextViewUtil.setTextIfValid(bottomBtnText, res.getString(R.string.sts_18006));
        bottomBtnIcon.setImageResource(R.mipmap.ic_bookshelf_download);
        bookFlag.setVisibility(View.INVISIBLE);
    }

    private void adjustLayoutSize() {
        ViewGroup.LayoutParams lp = coverLayout.getLayoutParams();
        lp.width = layoutWidth;
        lp.height = layoutHeight;

        lp = textPosition.getLayoutParams();
        lp.width = itemWidth;
        lp.height = itemHeight;
    }

    /**
     * The cover is itemWidth wide and square for media items, itemHeight tall otherwise, so
     * updateMediaFlags must run first.
     */
    private void adjustCoverSize() {
        ViewGroup.LayoutParams lp = bookCover.getLayoutParams();
        lp.width = itemWidth;

        if (isMedia) {
            lp.height = itemWidth;
        } else {
            lp.height = itemHeight;
        }
    }

    /**
     * Order matters. updateMediaFlags feeds the cover size and price text, and bindPriceOrStatus
     * sets itemState for bindBottomButton and updateProgress. The panel step runs near the end so
     * it can override the bottom bar and badge visibility.
     */
    public void bind(Progress item, int index, int mode) {
        this.mode = mode;
        this.item = item;
        this.position = index;

        updateMediaFlags();
        adjustCoverSize();
        bindCover();
        TextViewUtil.setDisplayText(nameText, item.progressItem);

        Resources res = VVPApplication.instance.getResources();
        bindPriceOrStatus(res);
        bindBottomButton(res);
        updateProgress(res);

        updateAddCount();

        // An open panel is restored on rebinding. Otherwise hideOperationPanel runs, which also
        // resets the shared pending state to index -1 and clears every timer on the handler.
        if (item.progressDone) {
            deleteBtn.setVisibility(mode == 2 ? View.VISIBLE : View.INVISIBLE);
            bottomBg.setVisibility(View.VISIBLE);

        } else {
            hideOperationPanel();
        }

        // Only single books have a type flag; for series it is GONE and takes no space.
        if (item.progressPage == 1) {
            BookViewUtils.setFlagIcon(typeFlag, ((BookItem) item.progressItem).flag);
        } else {
            typeFlag.setVisibility(View.GONE);
        }
    }

    public void setActionListener(BookActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(View v) {
        if (DisplayUtil.isActionThrottled()) return;

        switch (v.getId()) {
            // Delete and bottom-bar taps close the panel before notifying, so the listener
            // receives the item with progressDone already false.
            case R.id.btn_bs_delete:
                hideOperationPanel();
                actionListener.onDelete(v, position, item);
                break;
            case R.id.bs_bottom_bg:
                hideOperationPanel();
                actionListener.onButtonClick(v, position, item, buttonState);
                break;
            default:
                // A tap on the tile does nothing else when retryIfPending returns true. For single
                // books, getDisplayMode on itemState and readStatus picks a buy (3) or member-free
                // (2) button action, using the buttonState codes, or else a plain item click.
                if (!pageStateListener.retryIfPending()) {
                    if (item.progressPage == 1) {
                        int displayMode = BookViewUtils.getDisplayMode(itemState, ((BookItem) item.progressItem).readStatus);

                        if (displayMode == 0) {
                            actionListener.onButtonClick(v, position, item, 3);
                        } else if (displayMode == 1) {
                            actionListener.onButtonClick(v, position, item, 2);
                        } else {
                            actionListener.onItemClick(v, position, item);
                        }
                    } else {
                        actionListener.onItemClick(v, position, item);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // In mode 1 a tile whose bottom bar is hidden opens no panel. Returning true in every case
        // consumes the long press, so no click follows it.
        if (mode == 1 && bottomHidden) {
            return true;
        }

        //show operation panel when long click and not editing
        if (!pageStateListener.retryIfPending()) {
            showOperationPanel(position);
        }

        return true;
    }

    /**
     * Receives row actions with the adapter index and the bound Progress; buttonType uses the
     * buttonState codes.
     */
    public interface BookActionListener {
        void onDelete(View v, int index, Progress progress);

        void onButtonClick(View v, int index, Progress progress, int buttonType);

        void onItemClick(View v, int index, Progress progress);
    }

    /**
     * Posted by showOperationPanel. When it fires, it hides the panel only if the shared listener
     * still reports a pending panel.
     */
    class HideDelayRunnable implements Runnable {
        @Override
        public void run() {
            if (pageStateListener.isPending()) {
                hideOperationPanel();
            }
        }
    }
}
