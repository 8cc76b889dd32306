/*
 * Shows up to six books in record slots, each with a cover and a type flag. At construction it
 * computes slot sizes from dimension resources scaled to the screen width. It then finds the slots
 * (the fifth and sixth only on pads), attaches cover click listeners and applies the sizes. bind
 * sizes each cover, switches the header between its empty and filled look, hides unused slots and
 * loads covers for the rest. A cover tap turns the book's button action into an action code for
 * the listener.
 */
package com.bravano.vvportal.viewholder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.PageStateListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;

import java.util.ArrayList;

public class ReadRecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
    public interface OnRecordClickListener {
        void onRecordAction(BookItem book, int action);
    }

    /**
     * This handler is asked first on every click; when retryIfPending returns true the tap is
     * consumed and no record action fires.
     */
    private final PageStateListener clickHandler;
    private OnRecordClickListener listener;

    private View rootView;
    private View bgMask;
    private View headerGroup;
    private NetworkImageView[] coverViews;
    private View[] recordViews;
    private ImageView[] typeFlags;

    private ArrayList<BookItem> books;
    /**
     * The ratio is passed with the raw dimensions and the screen width to computeBookSizes; it is
     * 1.34 by default and 1.33 on pads.
     */
    private double ratio;
    /**
     * Slots at indexes 1 and 3 have their own width and height, and every other slot uses the odd
     * pair. loadDimens overwrites all six with the scaled results.
     */
    private int recordOddWidth;
    private int recordOddHeight;
    private int record2OddWidth;
    private int record2OddHeight;
    private int record4OddWidth;
    private int record4OddHeight;

    public ReadRecordViewHolder(View rootView, PageStateListener clickHandler) {
        super(rootView);
        this.clickHandler = clickHandler;
        coverViews = new NetworkImageView[6];
        recordViews = new View[6];
        typeFlags = new ImageView[6];
        initRatio();
        loadDimens();
        bindViews(rootView);
        bindClickListeners();
        // Order matters: the ratio must be set before loadDimens uses it, and bindViews must fill
        // the arrays before listeners and sizes are applied to them.
        applyRecordSizes();
    }

    private void bindClickListeners() {
        for (NetworkImageView v : coverViews) {
            if (v != null) v.setOnClickListener(this);
        }
    }

    /**
     * @description 设置record的尺寸
     */
    private void applyRecordSizes() {
        for (int i = 0; i < recordViews.length; i++) {
            View record = recordViews[i];
            if (record != null) {
                // Record containers only get a height; passing -1 as the width leaves their width
                // as the layout defined it.
                int heightRes = (i == 1) ? record2OddHeight : (i == 3) ? record4OddHeight : recordOddHeight;
                setViewSize(record, heightRes, -1);
            }
        }
    }

    /**
     * @description 设置封面的尺寸
     */
    private void loadCovers(int size) {
        // Entries past the list size stay false, so slots without a book use the default height;
        // books beyond the sixth are ignored.
        boolean[] hasCover = new boolean[6];
        for (int i = 0; i < size; i++) {
            if (i < 6) {
                BookItem book = books.get(i);
                hasCover[i] = AppStateChecks.isTypeTwoToFour(book.downloadState);
            }
        }
        for (int i = 0; i < 6; i++) {
            int widthRes = (i == 1) ? record2OddWidth : (i == 3) ? record4OddWidth : recordOddWidth;
            int defaultHeight = (i == 1) ? record2OddHeight : (i == 3) ? record4OddHeight : recordOddHeight;
            // A book whose download state passes isTypeTwoToFour gets a square cover with height
            // equal to width. For example, slot index 1 becomes record2OddWidth by
            // record2OddWidth, and otherwise record2OddWidth by record2OddHeight.
            int heightRes = hasCover[i] ? widthRes : defaultHeight;
            NetworkImageView cover = coverViews[i];
            if (cover != null) setViewSize(cover, heightRes, widthRes);
        }
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        bgMask = rootView.findViewById(R.id.bs_bg_mask);
        headerGroup = rootView.findViewById(R.id.bs_header_group);
        recordViews[0] = rootView.findViewById(R.id.rl_read_record1);
        recordViews[1] = rootView.findViewById(R.id.rl_read_record2);
        recordViews[2] = rootView.findViewById(R.id.rl_read_record3);
        recordViews[3] = rootView.findViewById(R.id.rl_read_record4);
        // On phones indexes 4 and 5 stay null, and every later loop over the slots skips null
        // entries.
        if (DisplayUtil.isPad()) {
            recordViews[4] = rootView.findViewById(R.id.rl_read_record5);
            recordViews[5] = rootView.findViewById(R.id.rl_read_record6);
        }
        for (int i = 0; i < recordViews.length; i++) {
            View record = recordViews[i];
            if (record == null) continue;
            coverViews[i] = (NetworkImageView) record.findViewById(R.id.iv_read_record);
            // The slot index is stored as the cover's tag so onClick can find the matching book.
            coverViews[i].setTag(i);
            typeFlags[i] = (ImageView) record.findViewById(R.id.iv_book_type_flag);
        }
    }

    /**
     * @description 设置view的宽度和高度
     * @param height The height
     * @param width The width
     */
    private void setViewSize(View v, int height, int width) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // A width of -1 means keep the current width; the height is always replaced.
        if (width != -1) {
            lp.width = width;
        }
        lp.height = height;
    }

    private void onRecordClicked(BookItem book) {
        // Button action 0 becomes listener action 2, 1 stays 1, and any other value becomes 0.
        int buttonAction = BookViewUtils.getButtonAction(book.sellStatus, book.checked, book.readStatus);
        if (buttonAction == 0) {
            listener.onRecordAction(book, 2);
        } else if (buttonAction == 1) {
            listener.onRecordAction(book, 1);
        } else {
            listener.onRecordAction(book, 0);
        }
    }

    private void bindRecords(ArrayList<BookItem> books, boolean landscape, int size) {
        for (int i = 0; i < size && i < recordViews.length; i++) {
            View record = recordViews[i];
            boolean canBind = true;
            if (record == null) continue;
            BookItem book = books.get(i);
            // The sixth slot is shown only in landscape; in portrait it is hidden and its cover is
            // not loaded.
            if (i == 5) {
                if (landscape) {
                    record.setVisibility(View.VISIBLE);
                    BookViewUtils.setFlagIcon(typeFlags[i], book.flag);
                } else {
                    canBind = false;
                    record.setVisibility(View.GONE);
                }
            } else {
                record.setVisibility(View.VISIBLE);
                BookViewUtils.setFlagIcon(typeFlags[i], book.flag);
            }
            if (canBind) {
                String cover = ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false);
                ImageUtils.setupNetworkImage(coverViews[i], cover, book.downloadState);
            }
        }
    }

    private void hideRecords(int size) {
        // The loop walks down from the last slot to the list size, so with three books slots 5, 4
        // and 3 are hidden; with six or more books nothing is hidden here.
        for (int i = 5; i >= size; i--) {
            View record = recordViews[i];
            if (record != null) record.setVisibility(View.GONE);
        }
    }

    private void initRatio() {
        ratio = 1.34;
        if (DisplayUtil.isPad()) ratio = 1.33;
    }

    private void loadDimens() {
        recordOddWidth = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record_odd_width);
        recordOddHeight = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record_odd_height);
        record2OddWidth = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record2_odd_width);
        record2OddHeight = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record2_odd_height);
        record4OddWidth = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record4_odd_width);
        record4OddHeight = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record4_odd_height);
        int record2MarginT = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record2_margin_t);
        int record4MarginT = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_read_record4_margin_t);
        DisplayMetrics dm = DisplayUtil.getDisplayMetrics2();
        // The six results are read back in the order odd width and height, record2 width and
        // height, then record4 width and height, replacing the raw resource sizes.
        int[] dimens = BookViewUtils.computeBookSizes(
                recordOddWidth, recordOddHeight,
                record2OddWidth, record2OddHeight,
                record4OddWidth, record4OddHeight,
                record2MarginT, record4MarginT,
                dm.widthPixels, ratio
        );
        recordOddWidth = dimens[0];
        recordOddHeight = dimens[1];
        record2OddWidth = dimens[2];
        record2OddHeight = dimens[3];
        record4OddWidth = dimens[4];
        record4OddHeight = dimens[5];
    }

    public void setHeaderBackground(Bitmap result, boolean isRecentRecord) {
        // A bitmap becomes the background, shows the mask and hides the header group. Without one,
        // the plain header color is used and the group is visible only when isRecentRecord is
        // true.
        if(result != null) {
            BitmapDrawable ob = new BitmapDrawable(VVPApplication.instance.getResources(), result);
            rootView.setBackground(ob);
            bgMask.setVisibility(View.VISIBLE);
            headerGroup.setVisibility(View.GONE);
        } else {
            rootView.setBackgroundColor(VVPApplication.instance.getResources().getColor(R.color.bg_bs_header));
            bgMask.setVisibility(View.GONE);
            if (isRecentRecord) {
                headerGroup.setVisibility(View.VISIBLE);
            } else {
                headerGroup.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(OnRecordClickListener listener) {
        this.listener = listener;
    }

    public void bind(ArrayList<BookItem> books) {
        this.books = books;
        boolean landscape = DisplayUtil.isLandscape();
        int size = this.books.size();
        loadCovers(size);
        // An empty list resets the header to its plain recent-record look; a non-empty list only
        // hides the header group and leaves the background as it was.
        if (size == 0) {
            setHeaderBackground(null, true);
        } else {
            headerGroup.setVisibility(View.GONE);
        }
        hideRecords(size);
        bindRecords(this.books, landscape, size);
    }
    
    @Override
    public void onClick(View v) {
        if (clickHandler.retryIfPending()) return;
        if (DisplayUtil.isActionThrottled()) return;
        Object tag = v.getTag();
        int index = -1;
        if (tag != null) {
            // Only covers carry an Integer tag, so a view without a tag leaves index at -1 and is
            // ignored.
            index = (Integer) tag;
        }
        if (index != -1) {
            BookItem book = books.get(index);
            if (book == null) return;
            onRecordClicked(book);
        }
    }
}
