/*
 * Binds one BookItem into a banner slider card: a network cover image, the name, original and
 * current price labels and a type flag. bind stores the book, sizes the cover and card from the
 * shared LayoutDimens, then fills the views through the image and text helpers. A click anywhere
 * on the item hands the last bound book to the BookmarkListener, after a global throttle check.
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
import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;

public class BannerSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final LayoutDimens config;
    private final NetworkImageView cover;
    private final View cardView;
    private final TextView nameText;
    private final TextView oriPriceText;
    private final TextView curPriceText;
    private final ImageView typeFlag;
    private BookmarkListener listener;

    private BookItem book;

    public BannerSliderViewHolder(View itemView, LayoutDimens config) {
        super(itemView);
        itemView.setOnClickListener(this);
        this.config = config;

        cover = (NetworkImageView) itemView.findViewById(R.id.iv_banner_slider_cover);
        cardView = itemView.findViewById(R.id.rl_banner_slider_card);
        nameText = (TextView) itemView.findViewById(R.id.tv_banner_slider_name);
        oriPriceText = (TextView) itemView.findViewById(R.id.tv_banner_slider_ori_price);
        curPriceText = (TextView) itemView.findViewById(R.id.tv_banner_slider_cur_price);
        typeFlag = (ImageView) itemView.findViewById(R.id.iv_book_type_flag);
    }

    private void bindPrices(BookItem book, Resources res) {
        BookViewUtils.bindPriceLabels(book, res, oriPriceText, curPriceText);
    }

    /**
     * Cover width is always sliderWidth, and its height equals that width (a square) when isRect,
     * else sliderHeight. The card uses the shadow sizes the same way but picks its height from
     * isRound, which bind feeds with hasPlaytime, so the cover and card shapes are chosen
     * independently.
     */
    private void adjustCoverSize(boolean isRect, boolean isRound) {
        int sliderWidth = config.sliderWidth;
        int sliderHeight = config.sliderHeight;
        int sliderWidthShadow = config.sliderWidthShadow;
        int sliderHeightShadow = config.sliderHeightShadow;

        int coverHeight = isRect ? sliderWidth : sliderHeight;

        ViewGroup.LayoutParams coverLp = cover.getLayoutParams();
        coverLp.width = sliderWidth;
        coverLp.height = coverHeight;

        int cardHeight = isRound ? sliderWidthShadow : sliderHeightShadow;

        ViewGroup.LayoutParams cardLp = cardView.getLayoutParams();
        cardLp.width = sliderWidthShadow;
        cardLp.height = cardHeight;
    }

    /**
     * The book is kept for onClick, and the cover is square when its downloadState passes
     * isTypeTwoToFour.
     */
    public void bind(BookItem book, boolean hasPlaytime) {
        this.book = book;
        adjustCoverSize(AppStateChecks.isTypeTwoToFour(book.downloadState), hasPlaytime);

        String url = ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false);
        ImageUtils.setupNetworkImage(cover, url, book.downloadState);
        TextViewUtil.setTextOrFallback(nameText, book);
        bindPrices(book, VVPApplication.instance.getResources());
        BookViewUtils.setFlagIcon(typeFlag, book.flag);
    }

    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared through this
     * method.
     */
    public void setListener(BookmarkListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks inside the throttle window are dropped, and with no listener nothing happens. A
        // click before the first bind passes a null book.
        if (DisplayUtil.isActionThrottled()) return;
        if (listener != null) listener.onBookmark(book);
    }
}
