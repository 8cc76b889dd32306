/*
 * Fills a row of three recommendation slots from a channel's series, each showing the first book's
 * cover, the series names and a flag icon. bindData walks at most three series, hides slots whose
 * series is type fourteen or has no books and any slots past the last series, then sets one
 * cover-group height for all three. Each bound slot keeps its Series in a view tag that onClick
 * passes, with the channel and holder index, to the ViewerActionListener. The matchHeight flag,
 * fixed at construction, changes cover sizes, group heights and row height.
 */
package com.bravano.vvportal.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.customview.RecItemView;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.TextViewUtil;

public class ChannelRecHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View itemView;
    private final LayoutDimens sizes;
    private final ViewerActionListener clickHandler;
    private final boolean showMore;
    /**
     * When true, slots two and three use right-hand cover sizes, every slot gets the shadow group
     * height, and the row copies the first slot's height.
     */
    private final boolean matchHeight;
    /**
     * Only passed through to onSeriesClicked.
     */
    private final int index;
    private View channelRecLayout;
    private  ChannelTitleBar titleBar;
    private RecItemView firstItem, secondItem, thirdItem;
    private Channel channel;

    public ChannelRecHolder(View v, boolean showMore, LayoutDimens size, ViewerActionListener act, boolean matchHeight, int index) {
        super(v);
        this.matchHeight = matchHeight;
        this.itemView = v;
        this.sizes = size;
        this.clickHandler = act;
        this.showMore = showMore;
        this.index = index;
        bindViews(v);
        setupListeners();
    }

    private void bindViews(View v) {
        titleBar = (ChannelTitleBar) v.findViewById(R.id.ctb_banner_recommend);
        channelRecLayout = v.findViewById(R.id.rl_channel_rec);
        firstItem = (RecItemView) v.findViewById(R.id.btn_rec_first);
        secondItem = (RecItemView) v.findViewById(R.id.btn_rec_second);
        thirdItem = (RecItemView) v.findViewById(R.id.btn_rec_third);
    }

    /**
     * The disappear argument is the matchHeight flag from bindRecItem: true takes recRight sizes,
     * false recLeft; e.g. slot one always gets recLeftWidth by recLeftHeight, or recLeftWidth by
     * recLeftWidth for a type two-to-four download state.
     */
    private void resizeCover(BookItem b, ImageView img, boolean disappear) {
        boolean h = AppStateChecks.isTypeTwoToFour(b.downloadState);
        int width = disappear ? sizes.recRightWidth : sizes.recLeftWidth;
        int height = disappear ? sizes.recRightHeight : sizes.recLeftHeight;
        // square covers keep the width as height outside the full-height layout
        if (h && !disappear) height = width;
        ViewGroup.LayoutParams p = img.getLayoutParams();
        p.width = width;
        p.height = height;
    }

    /**
     * Slots are hidden with INVISIBLE, so they keep their space in the row; indexes above two are
     * ignored.
     */
    private void bindItem(Series series, BookItem b, int index, boolean disappear) {
        if (index == 0) {
            if (disappear) {
                firstItem.setVisibility(View.INVISIBLE);
            } else {
                firstItem.setVisibility(View.VISIBLE);
                bindRecItem(series, b, firstItem, false);
            }
        } else if (index == 1) {
            if (disappear) {
                secondItem.setVisibility(View.INVISIBLE);
            } else {
                secondItem.setVisibility(View.VISIBLE);
                bindRecItem(series, b, secondItem, matchHeight);
            }
        } else if (index == 2) {
            if (disappear) {
                thirdItem.setVisibility(View.INVISIBLE);
            } else {
                thirdItem.setVisibility(View.VISIBLE);
                bindRecItem(series, b, thirdItem, matchHeight);
            }
        }
    }

    private void bindRecItem(Series series, BookItem b, RecItemView itemView, boolean matchHeight) {
        // Guard only; bindItem calls this just for visible slots, where the book is non-null.
        if (series == null || b == null) {
            return;
        }
        // onClick reads this tag back to learn which series was tapped.
        itemView.setTag(R.id.channel_rec_goods, series);
        TextViewUtil.setDisplayText(itemView.nameView, series);
        TextViewUtil.setTextIfValid(itemView.infoView, series.seriesName);
        String imgFileName = ImageUtils.buildFilePath(b.downloadState, b.code, b.name, b.tag, false);
        ImageUtils.setupNetworkImage(itemView.coverView, imgFileName, b.downloadState);
        BookViewUtils.setFlagIcon(itemView.flagView, b.flag);
        resizeCover(b, itemView.coverView, matchHeight);
    }

    private void setupListeners() {
        firstItem.setOnClickListener(this);
        secondItem.setOnClickListener(this);
        thirdItem.setOnClickListener(this);
        if (matchHeight) {
            // once laid out, the row takes the height of the first item
            firstItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                int h;
                @Override
                public void onGlobalLayout() {
                    h = firstItem.getHeight();
                    // Removing the listener on the first layout pass means the row height is
                    // copied once, and later rebinds do not update it.
                    firstItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    channelRecLayout.getLayoutParams().height = h;
                }
            });
        }
    }

    public void bindData(int position, Channel c)
    {
        this.channel = c;
        int recSize = c.series.size();
        if (recSize > 0) {
            itemView.setVisibility(View.VISIBLE);
            // Stays true only outside matchHeight and while every visible first book passes
            // isSpecialCourse; e.g. one ordinary book among three sets it false.
            boolean bothOrNone = true;
            for (int i = 0; i < recSize; i++) {
                Series series = c.series.get(i);
                BookItem b = null;
                // A hidden series still uses up its slot, so the i-th series always lands in slot
                // i.
                boolean disappear = AppStateChecks.isTypeFourteen(series.seriesType) || series.bookList.isEmpty();
                if (!disappear) {
                    b = series.bookList.get(0);
                    if (!matchHeight && bothOrNone && !AppStateChecks.isSpecialCourse(b))
                        bothOrNone = false;
                }
                bindItem(series, b, i, disappear);
                // Stops after the third slot even when the channel has more series.
                if (i == 2) break;
            }
            // Hides trailing slots when there are fewer than three series; e.g. one series hides
            // the second and third slots.
            for (int i = recSize; i < 3; i++) bindItem(null, null, i, true);
            // The shadow height applies unless every visible first book is a special course; a row
            // whose slots are all hidden also leaves bothOrNone true and resets.
            if (matchHeight || !bothOrNone) {
                firstItem.setCoverGroupH(sizes.recLeftHeightShadow);
                secondItem.setCoverGroupH(sizes.recLeftHeightShadow);
                thirdItem.setCoverGroupH(sizes.recLeftHeightShadow);
            } else {
                firstItem.resetCoverGroupH();
                secondItem.resetCoverGroupH();
                thirdItem.resetCoverGroupH();
            }
        } else
            itemView.setVisibility(View.GONE);

        BookViewUtils.setTitleBarVisibility(c.items, c.thumb, c.dateOpen, titleBar, false);
        BookViewUtils.setTopMargin(itemView, c);
    }

    @Override
    public void onClick(View v) {
        // Slots never bound have no tag, so their clicks are dropped.
        Series tag = (Series) v.getTag(R.id.channel_rec_goods);
        if (tag != null) {
            clickHandler.onSeriesClicked(channel, tag, false, index);
        }
    }
}
