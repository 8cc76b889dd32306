/*
 * Computes, once at construction, the pixel sizes the portal layouts need. Some sizes are read
 * straight from dimension and integer resources. Others are derived from the screen width, the
 * content height below the status bar, and whether the device is a tablet in landscape. The
 * constructor captures those screen facts first, then runs its init steps in a fixed order,
 * because later steps read fields that earlier ones set: span and page counts feed the list,
 * banner and package-book sizes, and globalMarginH feeds the insets and banners. Results sit in
 * public fields; the cover and package-book fields stay 0 unless a constructor flag asks for them.
 */
package com.bravano.vvportal.display;

import android.content.res.Resources;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;

import java.io.Serializable;

public class LayoutDimens implements Serializable {

    public final int channelBottomSize;
    public final int channelBottomSizeSmall;

    public final int indicatorMarginTop;
    public final int indicatorSmallMarginTop;

    public final int cardShadowVertical;
    public final int cardShadowHorizontal;

    public final int globalMarginH;
    public final int globalMarginHNoShadow;
    public final int globalMarginVNoShadow;

    /**
     * Full screen width in pixels, captured once; every derived width below subtracts margins,
     * dividers or shadows from it.
     */
    private final int contentWidth;
    /**
     * Screen height less the status bar, used by the vertical fits for the big cover and the
     * package book and by pageContentHeight.
     */
    private final int contentHeight;
    /**
     * Set from the screen height by the field initializer, before the constructor body runs;
     * initNews uses it instead of the width when in landscape.
     */
    private int alternateWidth = DisplayUtil.getScreenHeight();

    public int leftInset;
    public int leftInsetWithMargin;
    public int rightInset;
    public int rightInsetWithMargin;

    /**
     * Set by initSpans: rowsPerPage is always 2, and columnsPerPage is 3 on a landscape tablet and
     * 2 otherwise, so itemsPerPage is 6 or 4.
     */
    public int columnsPerPage;
    private int rowsPerPage;
    public int itemsPerPage;

    public int microIconSizeSmall5;
    public int microIconSizeBig4;
    public int microIconSizeBig5;

    public int microSpacingSmall5;
    public int microSpacingBig4;
    public int microSpacingBig5;

    /**
     * Both stay 0 unless the constructor is asked for a book-set or package book; see
     * initBigCover.
     */
    public int bigCoverWidth;
    public int bigCoverHeight;

    /**
     * The three package-book fields are filled only when packageBook is true; packageLeftOffset
     * keeps its fraction as a float pixel offset.
     */
    public float packageLeftOffset;
    public int packageBookWidth;
    public int packageBookHeight;

    public int normalSpanCount;
    public int smallSpanCount;

    public int bigImgSpanCount;
    public int smallImgSpanCount;

    public int bigImgWidth;
    public int smallImgWidth;
    public int bigImgHeight;
    public int smallImgHeight;

    public int bigImgWidthShadow;
    public int smallImgWidthShadow;
    public int bigImgHeightShadow;
    public int smallImgHeightShadow;

    public int bigListSpanCount;
    public int smallListSpanCount;

    public int bigListItemWidth;
    public int bigListItemHeight;

    public int smallListItemWidth;
    public int smallListItemHeight;

    public int smallImgNameMarginTop;

    public int smallImgIntroMarginTop;

    public int bigImgNameMarginTop;
    public int bigImgIntroMarginTop;

    public int bigImgTextMarginBottom;

    public int normalBannerWidth;
    public int smallBannerWidth;
    /**
     * Cover height plus a vertical shadow on each side, and on phones also the action button and
     * its margin; 0 when no big cover was computed.
     */
    public float bigCoverBlockHeight;

    public int normalBannerHeight;
    public int smallBannerHeight;

    public int smallImgTextMarginBottom;

    public int normalDividerReverse;
    public int smallDividerReverse;

    public int contentMarginH;

    public int bigListPadding;
    public int smallListPadding;

    public int bigListDividerReverse;
    public int smallListDividerReverse;

    public int smallBannerPadding;

    public int sliderWidth;
    public int sliderHeight;

    public int sliderWidthShadow;
    public int sliderHeightShadow;

    public int recLeftWidth;
    public int recLeftHeight;
    public int recRightWidth;
    public int recRightHeight;

    public int recLeftHeightShadow;

    public int newsCoverMargin;
    public int newsCoverMarginBottom;
    public int newsCoverWidth;
    public int newsCoverHeight;
    public int newsItemWidth;
    public int journalPageWidth;

    public int journalContentWidth;
    public int journalItemHeight;

    public int pageContentHeight;

    /**
     * Both are read once, before any init step runs, so a later rotation is not reflected in this
     * instance.
     */
    private final boolean isTablet;
    private final boolean isLandscape;

    /**
     * Same as the three-argument constructor with both flags false, so no big-cover or
     * package-book sizes are computed.
     */
    public LayoutDimens(Resources resources) {
        this(resources, false, false);
    }

    /**
     * bookSetBook or packageBook adds the big-cover pass, and packageBook also adds the
     * package-book pass that runs inside it.
     */
    public LayoutDimens(Resources resources, boolean bookSetBook, boolean packageBook) {
        contentWidth = DisplayUtil.getScreenWidth();
        contentHeight = DisplayUtil.getContentHeight();
        isTablet = DisplayUtil.isPad();
        isLandscape = DisplayUtil.isLandscape();

        channelBottomSize = resources.getDimensionPixelSize(R.dimen.channel_bot_size);
        channelBottomSizeSmall = resources.getDimensionPixelSize(R.dimen.channel_bot_size_small);

        indicatorMarginTop = resources.getDimensionPixelSize(R.dimen.indicator_def_margin_t);
        indicatorSmallMarginTop = resources.getDimensionPixelSize(R.dimen.indicator_small_margin_t);

        cardShadowVertical = resources.getDimensionPixelSize(R.dimen.card_shadow_vertical);
        cardShadowHorizontal = resources.getDimensionPixelSize(R.dimen.card_shadow_horizontal);

        globalMarginH = resources.getDimensionPixelSize(R.dimen.global_margin_h);
        globalMarginHNoShadow = resources.getDimensionPixelSize(R.dimen.global_margin_h_subtract_shadow);
        globalMarginVNoShadow = resources.getDimensionPixelSize(R.dimen.global_margin_v_subtract_shadow);

        // Must run first: initLists and initBanners divide integers by the span counts it sets,
        // and these would still be 0 before it runs, which throws ArithmeticException;
        // initPackageBook also reads its row and column counts.
        initSpans(resources);

        initRec(resources);

        // Needs globalMarginH from above. Each inset is the float from
        // BookViewUtils.getBannerWidthRatio, cut toward zero by the int cast, once with no extra
        // and once with twice the horizontal margin.
        initInsets();

        initSlider(resources);

        initImgSizes(resources);

        initLists(resources);

        initBanners(resources);

        initNews(resources);

        initImgMargins(resources);

        initMicroIcons(resources);

        // Only book-set and package layouts run the cover math; initBigCover goes on to
        // initPackageBook when packageBook is true.
        if (bookSetBook || packageBook) initBigCover(resources, packageBook);

    }


    private void initInsets() {
        leftInset = (int) BookViewUtils.getBannerWidthRatio(true, 0);
        leftInsetWithMargin = (int) BookViewUtils.getBannerWidthRatio(true, globalMarginH * 2);

        rightInset = (int) BookViewUtils.getBannerWidthRatio(false, 0);
        rightInsetWithMargin = (int) BookViewUtils.getBannerWidthRatio(false, globalMarginH * 2);
    }

    private void initMicroIcons(Resources resources) {
        microIconSizeBig4 = resources.getDimensionPixelSize(R.dimen.iv_micro_size_big_4);
        microIconSizeBig5 = resources.getDimensionPixelSize(R.dimen.iv_micro_size_big_5);
        microIconSizeSmall5 = resources.getDimensionPixelSize(R.dimen.iv_micro_size_small_5);

        int microTextWidth = resources.getDimensionPixelSize(R.dimen.tv_micro_w);

        int micro_req_margin_big_4 = resources.getDimensionPixelSize(R.dimen.micro_req_margin_big_4);
        int micro_req_margin_big_5 = resources.getDimensionPixelSize(R.dimen.micro_req_margin_big_5);
        int micro_req_margin_small_5 = resources.getDimensionPixelSize(R.dimen.micro_req_margin_small_5);

        // Each offset is the required margin less half of what the text width exceeds the icon by,
        // with integer division; e.g. margin 20, text 80 and icon 48 give 20 - 16 = 4.
        int offsetBig4 = micro_req_margin_big_4 - (microTextWidth - microIconSizeBig4) / 2;
        int offsetBig5 = micro_req_margin_big_5 - (microTextWidth - microIconSizeBig5) / 2;
        int offsetSmall5 = micro_req_margin_small_5 - (microTextWidth - microIconSizeSmall5) / 2;

        // Five text cells and two edge offsets come off the width, and the four gaps between cells
        // share the rest; e.g. width 1080, text 160 and offset 20 give (1080 - 800 - 40) / 4 = 60.
        microSpacingSmall5 = (contentWidth - microTextWidth * 5 - offsetSmall5 * 2) / 4;
        microSpacingBig5 = (contentWidth - microTextWidth * 4 - offsetBig4 * 2) / 3;

        microSpacingBig4 = (contentWidth - microTextWidth * 5 - offsetBig5 * 2) / 4;
    }


    // 计算套装书封面尺寸及左侧偏移
    private void initPackageBook(Resources resources, float bigCoverMarginB, float bigCoverMarginT, float indicatorHeight, float buttonSize) {
        // Called only from initBigCover. The caller passes the indicator bottom margin as
        // bigCoverMarginB, then the top margin, then the doubled indicator radius as
        // indicatorHeight, and finally the action button size.
        float packageBookHeight = resources.getDimension(R.dimen.package_book_height);
        float packageBookWidth = resources.getDimension(R.dimen.package_book_width);
        float packageTextHeight = resources.getDimension(R.dimen.package_text_height);
        float packageTextMarginTop = resources.getDimension(R.dimen.package_text_margin_t);
        // Resource height over resource width, applied to the fitted side below to derive the
        // other side.
        float srcH2W = packageBookHeight / packageBookWidth;

        float btnPackageMarginRight = resources.getDimension(R.dimen.btn_action_book_package_margin_r);
        float packageGroupMarginH = resources.getDimension(R.dimen.package_group_margin_h);
        float packageItemMarginH = resources.getDimension(R.dimen.package_item_margin_horizontal);
        float packageItemMarginV = resources.getDimension(R.dimen.package_item_margin_vertical);

        float packageBookDestHeight, packageBookDestWidth;
        if (isTablet) {
            if (isLandscape) {
                // Vertical fit: from the content height take the margins and indicator at both
                // ends, and for each row the item margin, text, text gap and two shadows, then
                // split the rest across rowsPerPage rows.
                packageBookDestWidth = (contentHeight - ((bigCoverMarginB + indicatorHeight + bigCoverMarginT) * 2) - ((packageItemMarginV + packageTextHeight + packageTextMarginTop + cardShadowVertical * 2) * rowsPerPage)) / rowsPerPage;
                packageBookDestHeight = packageBookDestWidth / srcH2W;

            } else {
                // Horizontal fit: from the width take each column's shadow and item margin on both
                // sides, both group margins, and a button with twice its right margin on each
                // side. Then add back one shadow, group margin and item margin at each end and
                // split the result over columnsPerPage.
                packageBookDestHeight = (contentWidth - 2 * (cardShadowHorizontal + packageItemMarginH) * columnsPerPage - 2 * packageGroupMarginH - 2 * (btnPackageMarginRight * 2 + buttonSize) + 2 * (cardShadowHorizontal + packageGroupMarginH + packageItemMarginH)) / columnsPerPage;
                packageBookDestWidth = packageBookDestHeight * srcH2W;

            }

            // Total extent of the columns with their shadows and item margins, less the outer pair
            // at the two ends. Centring that in the width, then stepping left past a button and
            // its right margin, gives packageLeftOffset.
            float packageContentWidth = (cardShadowHorizontal * 2 + packageBookDestHeight + 2 * packageItemMarginH) * columnsPerPage - 2 * (cardShadowHorizontal + packageItemMarginH);
            packageLeftOffset = (contentWidth - packageContentWidth) / 2 - buttonSize - btnPackageMarginRight;

        } else {
            // Phones split the width evenly; e.g. width 1080, group margin 10, shadow 5, item
            // margin 8 and 2 columns give (1080 - 36 * 2) / 2 = 504.
            packageBookDestHeight = (contentWidth - (packageGroupMarginH + 2 * (cardShadowHorizontal + packageItemMarginH)) * columnsPerPage) / columnsPerPage;
            packageBookDestWidth = packageBookDestHeight * srcH2W;

            // On phones the offset is fixed: one shadow, one item margin and one group margin.
            packageLeftOffset = cardShadowHorizontal + packageItemMarginH + packageGroupMarginH;
        }

        // The int casts truncate the fractions, so a fitted 504.9 is stored as 504.
        this.packageBookHeight = (int) packageBookDestHeight;
        this.packageBookWidth = (int) packageBookDestWidth;
    }

    // 计算大封面尺寸, 套装书时再计算套装书尺寸
    private void initBigCover(Resources resources, boolean packageBook) {
        // Fits the cover into the screen while keeping the resource ratio src_h2w: tablets fit one
        // axis, while phones fit the height first and then clamp to the width.
        float bigCoverWidth = resources.getDimension(R.dimen.iv_big_cover_width);
        float bigCoverHeight = resources.getDimension(R.dimen.iv_big_cover_height);

        float src_h2w = bigCoverHeight / bigCoverWidth;

        float bigCoverMarginH = resources.getDimension(R.dimen.iv_big_cover_margin_h);

        // Indicator diameter, twice its radius resource.
        float indicatorSize = resources.getDimension(R.dimen.indicator_radius) * 2;
        float indicatorMarginB = resources.getDimension(R.dimen.indicator_big_cover_margin_b);
        float bigCoverMarginT = resources.getDimension(R.dimen.indicator_big_cover_margin_t);

        float bigCoverDestHeight, bigCoverDestWidth;

        if (isTablet) {
            if (isLandscape) {
                // Landscape tablets fit the height: the top margin, indicator bottom margin,
                // indicator and shadow come off both ends of the content height.
                float inflateWidth = (bigCoverMarginT + indicatorMarginB + indicatorSize + cardShadowVertical) * 2;
                bigCoverDestHeight = contentHeight - inflateWidth;
                bigCoverDestWidth = bigCoverDestHeight / src_h2w;

            } else {
                // Portrait tablets fit the width: the cover margin and shadow come off both sides.
                float inflateHeight = (bigCoverMarginH + cardShadowHorizontal) * 2;
                bigCoverDestWidth = contentWidth - inflateHeight;
                bigCoverDestHeight = bigCoverDestWidth * src_h2w;
            }

            bigCoverBlockHeight = bigCoverDestHeight + cardShadowVertical * 2;

        } else {
            float buttonSize = resources.getDimension(R.dimen.btn_book_set_action_size);
            float btnBigCoverMarginSubtractShadow = resources.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);
            // Phones also reserve the action button and its margin at both ends before fitting to
            // the height.
            float inflateHeight = (bigCoverMarginT + indicatorMarginB + indicatorSize + cardShadowVertical + buttonSize + btnBigCoverMarginSubtractShadow) * 2;
            bigCoverDestHeight = contentHeight - inflateHeight;
            bigCoverDestWidth = bigCoverDestHeight / src_h2w;

            float bigCoverDestWidthNeed = contentWidth - (bigCoverMarginH + cardShadowHorizontal) * 2;
            // If the height-fitted width reaches past the allowed width, the height is cut by the
            // overflow times the ratio, so the width lands on the limit; e.g. ratio 1.5 and height
            // 1800 give width 1200, and with a limit of 1000 the diff is 200, the new height 1500
            // and the width 1000.
            if (bigCoverDestWidth >= bigCoverDestWidthNeed) {
                float diff = bigCoverDestWidth - bigCoverDestWidthNeed;
                bigCoverDestHeight = bigCoverDestHeight - diff * src_h2w;
                bigCoverDestWidth = bigCoverDestHeight / src_h2w;
            }
            // The block adds the button, its margin and both vertical shadows to the cover height.
            bigCoverBlockHeight = bigCoverDestHeight + buttonSize + btnBigCoverMarginSubtractShadow + cardShadowVertical * 2;
        }

        this.bigCoverHeight = (int) bigCoverDestHeight;
        this.bigCoverWidth = (int) bigCoverDestWidth;

        // The margins and indicator size worked out here are passed on, so the package pass uses
        // the same vertical reserves as the cover.
        if (packageBook)
            initPackageBook(resources, indicatorMarginB, bigCoverMarginT, indicatorSize, resources.getDimension(R.dimen.btn_book_set_action_size));

    }

    private void initNews(Resources resources) {
        newsCoverMargin = resources.getDimensionPixelSize(R.dimen.iv_news_cover_margin);
        newsCoverMarginBottom = resources.getDimensionPixelSize(R.dimen.iv_news_cover_margin_bot);
        newsCoverWidth = resources.getDimensionPixelSize(R.dimen.iv_news_cover_w);
        newsCoverHeight = resources.getDimensionPixelSize(R.dimen.iv_news_cover_h);

        int itemPadding = resources.getDimensionPixelSize(R.dimen.rl_news_content_padding);
        // Divisor for the padded width; e.g. on a phone, width 1080 with padding 20 gives 1040 /
        // 2.661 ≈ 390.8, stored as 390.
        float numItemsPerRecyclerView = isTablet ? 2.796f : 2.661f;
        newsItemWidth = (int) (1.0f * (contentWidth - itemPadding * 2) / numItemsPerRecyclerView);

        int journalItemPadding = resources.getDimensionPixelSize(R.dimen.vp_journal_padding_h);
        journalPageWidth = contentWidth - journalItemPadding * 2;
        // In landscape, alternateWidth (the screen height taken at construction) replaces the
        // width.
        journalContentWidth = (isLandscape ? alternateWidth : contentWidth) - journalItemPadding * 2;
        // Height follows the width by a factor of 1 / 1.45; e.g. 1000 wide gives 689 after
        // truncation.
        journalItemHeight = (int) (journalContentWidth / 1.45f);

        // Title bar plus a one-pixel line resource; both are subtracted, together with the bottom
        // bar, from the content height.
        int titleBarHeight = resources.getDimensionPixelSize(R.dimen.title_bar_height) + resources.getDimensionPixelSize(R.dimen.line_1px);
        int bottomBarHeight = resources.getDimensionPixelSize(R.dimen.bottom_bar_height);
        pageContentHeight = contentHeight - titleBarHeight - bottomBarHeight;
    }

    private void initRec(Resources resources) {
        recLeftWidth = resources.getDimensionPixelSize(R.dimen.iv_rec_left_w);
        recLeftHeight = resources.getDimensionPixelSize(R.dimen.iv_rec_left_h);

        recRightWidth = resources.getDimensionPixelSize(R.dimen.iv_rec_right_w);
        recRightHeight = resources.getDimensionPixelSize(R.dimen.iv_rec_right_h);

        recLeftHeightShadow = resources.getDimensionPixelSize(R.dimen.iv_rec_left_h_shadow);
    }

    private void initImgMargins(Resources resources) {
        bigImgTextMarginBottom = resources.getDimensionPixelSize(R.dimen.tv_big_img_text_margin_b_media_phone);
        bigImgNameMarginTop = resources.getDimensionPixelSize(R.dimen.tv_big_img_name_margin_media_phone);
        bigImgIntroMarginTop = resources.getDimensionPixelSize(R.dimen.tv_big_img_intro_margin_media_phone);

        smallImgTextMarginBottom = resources.getDimensionPixelSize(R.dimen.tv_small_img_text_margin_b_media_phone);
        smallImgNameMarginTop = resources.getDimensionPixelSize(R.dimen.tv_small_img_name_margin_media_phone);
        smallImgIntroMarginTop = resources.getDimensionPixelSize(R.dimen.tv_small_img_intro_margin_media_phone);
    }

    private void initImgSizes(Resources resources) {
        bigImgWidth = resources.getDimensionPixelSize(R.dimen.iv_big_img_w);
        bigImgWidthShadow = resources.getDimensionPixelSize(R.dimen.iv_big_img_w_shadow);

        bigImgHeight = resources.getDimensionPixelSize(R.dimen.iv_big_img_h);
        bigImgHeightShadow = resources.getDimensionPixelSize(R.dimen.iv_big_img_h_shadow);

        smallImgWidth = resources.getDimensionPixelSize(R.dimen.iv_small_img_w);
        smallImgWidthShadow = resources.getDimensionPixelSize(R.dimen.iv_small_img_w_shadow);

        smallImgHeight = resources.getDimensionPixelSize(R.dimen.iv_small_img_h);
        smallImgHeightShadow = resources.getDimensionPixelSize(R.dimen.iv_small_img_h_shadow);
    }

    private void initSlider(Resources resources) {
        sliderWidth = resources.getDimensionPixelSize(R.dimen.iv_slider_w);
        sliderHeight = resources.getDimensionPixelSize(R.dimen.iv_slider_h);
        sliderWidthShadow = resources.getDimensionPixelSize(R.dimen.iv_slider_w_shadow);
        sliderHeightShadow = resources.getDimensionPixelSize(R.dimen.iv_slider_h_shadow);
    }

    private void initLists(Resources resources) {
        bigListPadding = resources.getDimensionPixelSize(R.dimen.vp_big_list_padding);
        smallListPadding = resources.getDimensionPixelSize(R.dimen.vp_small_list_padding);
        int bigListDivider = resources.getDimensionPixelSize(R.dimen.banner_big_list_item_divider);
        int smallListDivider = resources.getDimensionPixelSize(R.dimen.banner_small_list_item_divider);
        bigListDividerReverse = resources.getDimensionPixelSize(R.dimen.banner_big_list_item_divider_reverse);
        smallListDividerReverse = resources.getDimensionPixelSize(R.dimen.banner_small_list_item_divider_reverse);

        // The width less the dividers between spans, the padding on both sides and two shadows per
        // item, split evenly; e.g. 1080, divider 10, 3 spans, padding 20 and shadow 5 give (1080 -
        // 20 - 40 - 30) / 3 = 330.
        bigListItemWidth = (contentWidth
                - bigListDivider * (bigListSpanCount - 1)
                - bigListPadding * 2
                - 2 * cardShadowHorizontal * bigListSpanCount) / bigListSpanCount;
        // Height is 1.33 times the width, truncated; 330 gives 438.
        bigListItemHeight = (int) (bigListItemWidth * 1.33f);

        smallListItemWidth = (contentWidth
                - smallListDivider * (smallListSpanCount - 1)
                - smallListPadding * 2
                - 2 * cardShadowHorizontal * smallListSpanCount) / smallListSpanCount;
        smallListItemHeight = (int) (smallListItemWidth * 1.33f);
    }


    private void initBanners(Resources resources) {
        normalDividerReverse = resources.getDimensionPixelSize(R.dimen.banner_normal_divider_reverse);
        smallDividerReverse = resources.getDimensionPixelSize(R.dimen.banner_small_divider_reverse);

        // The banner content margin is the global horizontal margin.
        contentMarginH = globalMarginH;
        smallBannerPadding = resources.getDimensionPixelSize(R.dimen.vp_banner_small_padding);

        int normalBannerDivider = resources.getDimensionPixelSize(R.dimen.banner_normal_divider);
        int smallBannerDivider = resources.getDimensionPixelSize(R.dimen.banner_small_divider);

        // Width less the dividers between spans and the margin on both sides, split evenly; e.g.
        // 1080, divider 20, 2 spans and margin 30 give (1080 - 20 - 60) / 2 = 500.
        normalBannerWidth = ((contentWidth - normalBannerDivider * (normalSpanCount - 1) - contentMarginH * 2) / normalSpanCount);
        // Tablets edge small banners with contentMarginH, phones with smallBannerPadding.
        if (isTablet) {
            smallBannerWidth = ((contentWidth - smallBannerDivider * (smallSpanCount - 1) - contentMarginH * 2) / smallSpanCount);
        } else {
            smallBannerWidth = ((contentWidth - smallBannerDivider * (smallSpanCount - 1) - smallBannerPadding * 2) / smallSpanCount);
        }

        // Heights are fixed fractions of the widths, which differ between tablets and phones; e.g.
        // a 500-wide normal banner on a phone gives 134.
        if (isTablet) {
            normalBannerHeight = (int) (normalBannerWidth * 0.358f);
            smallBannerHeight = (int) (smallBannerWidth * 0.423f);
        } else {
            normalBannerHeight = (int) (normalBannerWidth * 0.269f);
            smallBannerHeight = (int) (smallBannerWidth * 0.420f);
        }

    }


    private void initSpans(Resources resources) {
        bigListSpanCount = resources.getInteger(R.integer.big_list_span_count);
        smallListSpanCount = resources.getInteger(R.integer.small_list_span_count);

        bigImgSpanCount = resources.getInteger(R.integer.big_img_span_count);
        smallImgSpanCount = resources.getInteger(R.integer.small_img_span_count);

        normalSpanCount = resources.getInteger(R.integer.normal_span_count);
        smallSpanCount = resources.getInteger(R.integer.small_span_count);

        rowsPerPage = 2;
        // Only a tablet in landscape gets three columns per page.
        if (isTablet && isLandscape) {
            columnsPerPage = 3;
            itemsPerPage = columnsPerPage * rowsPerPage;
        } else {
            columnsPerPage = 2;
            itemsPerPage = columnsPerPage * rowsPerPage;
        }
    }
}
