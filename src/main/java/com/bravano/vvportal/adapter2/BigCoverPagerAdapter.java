/*
 * Shows each book item as one large cover card in a ViewPager, with a cover image and an action
 * button on every page. instantiateItem inflates a card, and bindCover sizes it, loads the image,
 * and tags both views with the BookItem and a type from BookViewUtils.applyButtonState. A tap
 * reaches onClick, which reads those tags back. Depending on the type, it buys through the
 * ViewerActionListener, calls onClose, or opens the book through ReadingTaskManager. setItems
 * replaces the list. Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged
 * rebuilds every live page.
 */
package com.bravano.vvportal.adapter2;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.util.DisplayUtil;

import java.util.ArrayList;

public class BigCoverPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final LayoutDimens displayConfig;
    private final LayoutInflater inflater;

    /**
     * A non-null list from the constructor is held as is, so a later setItems clears and refills
     * the caller's list as well.
     */
    private final ArrayList<BookItem> items;

    /**
     * Only forwarded to BookViewUtils.applyButtonState when the action button is set up.
     */
    private boolean isCompact;
    private boolean hideAction;

    private Activity activity;

    private ViewerActionListener actionHandler;

    private boolean allFree;

    /**
     * A null items list becomes an empty one, so getCount returns 0 and no page is built.
     */
    public BigCoverPagerAdapter(Activity activity, boolean isCompact, boolean hideAction,
            LayoutDimens displayConfig, ArrayList<BookItem> items,
            ViewerActionListener actionHandler) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.isCompact = isCompact;
        this.hideAction = hideAction;
        this.displayConfig = displayConfig;
        this.actionHandler = actionHandler;
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
        allFree = true;
    }

    /**
     * layoutCover runs before the image request, so the views already have their final size when
     * the image is bound.
     */
    private void bindCover(View root, BookItem bookItem) {
        ImageView bigCoverActionBtn = (ImageView) root.findViewById(R.id.btn_big_cover_action);
        NetworkImageView bigCoverIv = (NetworkImageView) root.findViewById(R.id.iv_big_cover);
        View coverBlock = root.findViewById(R.id.rl_big_cover_card);

        layoutCover(bookItem, bigCoverIv, coverBlock, root);

        String coverUrl = ImageUtils.buildFilePath(bookItem.downloadState, bookItem.code,
                bookItem.name, bookItem.tag, true);

        ImageUtils.setupNetworkImage(bigCoverIv, coverUrl, bookItem.downloadState);

        // Both views carry the item, so a click handler can recover it from the clicked view
        // alone, without a position lookup.
        bigCoverActionBtn.setTag(R.id.book_set_goods_obj, bookItem);
        bigCoverIv.setTag(R.id.book_set_goods_obj, bookItem);

        if (hideAction) {
            // INVISIBLE keeps the button's space in the layout, so the card keeps the same
            // geometry whether or not the action is shown.
            bigCoverActionBtn.setVisibility(View.INVISIBLE);
        } else {
            bigCoverActionBtn.setVisibility(View.VISIBLE);
        }

        // The type returned here is stored on the cover image and on the action button, which
        // reads it in handleActionButton.
        int type =
                BookViewUtils.applyButtonState(isCompact, bookItem, bigCoverActionBtn, hideAction);
        bigCoverIv.setTag(R.id.book_set_action_free_type, type);
        bigCoverActionBtn.setTag(R.id.book_set_action_free_type, type);

        // One listener serves both views; onClick tells them apart by view id.
        bigCoverActionBtn.setOnClickListener(this);
        bigCoverIv.setOnClickListener(this);
    }

    private void buyBook(BookItem bookItem) {
        // Forwards the item's fields to the listener, with a fixed 1 as the second argument and an
        // empty string as the last.
        actionHandler.onAction(bookItem.id, 1, bookItem.downloadState,
                bookItem.itemTitle, bookItem.code, bookItem.name, bookItem.rank,
                bookItem.tag, bookItem.tags, bookItem.coverUrl, "");
    }

    /**
     * The root always gets bigCoverBlockHeight. When isTypeTwoToFour holds for the download state,
     * the cover is square and vertically centred: width 300 and height 400 give 300x300. Otherwise
     * it is 300x400 and the centring rule is removed.
     */
    private void layoutCover(BookItem bookItem, NetworkImageView bigCover,
            View coverBlock, View root) {

        int coverWidth = displayConfig.bigCoverWidth;
        int coverHeight = displayConfig.bigCoverHeight;

        RelativeLayout.LayoutParams coverBlockParams =
                (RelativeLayout.LayoutParams) coverBlock.getLayoutParams();
        ViewGroup.LayoutParams rootParams = root.getLayoutParams();

        ViewGroup.LayoutParams p = bigCover.getLayoutParams();

        // The cast drops any fraction, so a block height of 512.7 becomes 512.
        rootParams.height = (int) displayConfig.bigCoverBlockHeight;

        boolean isbrochure = AppStateChecks.isTypeTwoToFour(bookItem.downloadState);

        int realHeight = isbrochure ? coverWidth : coverHeight;
        p.height = realHeight;
        p.width = coverWidth;

        if (isbrochure) {
            coverBlockParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            coverBlockParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        }
    }

    private void startBookAction() {
        actionHandler.onClose();
    }

    private void handleActionButton(View view) {
        // The unboxing cast needs the tag that bindCover sets. On a view without it, the cast
        // throws a NullPointerException. Type 0 takes the same path as a cover tap, 1 closes, 2
        // buys, and any other value does nothing.
        int type = (Integer) view.getTag(R.id.book_set_action_free_type);

        switch (type) {
            case 0:
                handleCoverClick(view);
                break;

            case 1:
                startBookAction();
                break;

            case 2:
                buyBookFromTag(view);
                break;

            default:
                break;
        }
    }

    private void buyBookFromTag(View view) {
        BookItem bookItem = (BookItem) view.getTag(R.id.book_set_goods_obj);
        // A missing item tag makes the tap do nothing instead of failing.
        if (bookItem != null) {
            buyBook(bookItem);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so the ViewPager destroys and re-instantiates all
        // live pages after any data change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookItem bookItem = items.get(position);

        // The view is inflated unattached and then added by hand. It is also the key object that
        // isViewFromObject compares by identity.
        View root = inflater.inflate(R.layout.layout_big_cover, container, false);
        bindCover(root, bookItem);

        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The adapter's own list is copied before clearing, so passing it back keeps its items. A null
     * or empty list leaves allFree at its previous value.
     */
    public void setItems(ArrayList<BookItem> items) {
        if (items == this.items) items = new ArrayList<>(items);
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            // allFree is reset before the scan and turns false at the first item that fails
            // isTypeTwoToFour. For example, if the second of three items fails, the loop stops
            // there and allFree stays false.
            this.allFree = true;
            for (BookItem bookItem : this.items) {
                if (!AppStateChecks.isTypeTwoToFour(bookItem.downloadState)) {
                    this.allFree = false;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Any click is dropped while DisplayUtil.isActionThrottled() reports true.
        if (DisplayUtil.isActionThrottled()) return;

        int i = v.getId();
        if (i == R.id.btn_big_cover_action) {
            handleActionButton(v);
        } else if (i == R.id.iv_big_cover) {
            handleCoverClick(v);
        }
    }

    public void handleCoverClick(View view) {
        BookItem bookItem = (BookItem) view.getTag(R.id.book_set_goods_obj);
        // The type tag is unboxed before the null check on the item, so the view must have been
        // bound by bindCover.
        int type = (Integer) view.getTag(R.id.book_set_action_free_type);
        if (bookItem != null) {
            // getDisplayMode combines the stored type with the item's readStatus. Mode 0 buys, 1
            // calls onClose, and any other value opens the book with a reading record and a false
            // flag.
            int buttonType = BookViewUtils.getDisplayMode(type, bookItem.readStatus);

            if (buttonType == 0) {
                buyBook(bookItem);
            } else if (buttonType == 1) {
                actionHandler.onClose();
            } else {
                ReadingTaskManager.getInstance()
                        .openBookWithRecord(activity, bookItem.id, false, bookItem.rank,
                                bookItem.code, bookItem.name, bookItem.downloadState);
            }
        }
    }
}
