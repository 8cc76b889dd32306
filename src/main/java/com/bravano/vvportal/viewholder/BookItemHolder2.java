/*
 * Renders one book cell in a grid or list: cover, name, prices, action button, type flag and,
 * outside the compact style, author, intro and a row divider. The constructor picks portrait or
 * landscape margins from LayoutDimens and registers the click targets once. bindData fills the
 * data, stores the action code returned by BookViewUtils.applyButtonState, sizes the views through
 * layoutViews, and finally decides the divider from the cell position. onClick routes cover,
 * button and whole-item clicks using that stored code, so a bind must come before any click.
 */
package com.bravano.vvportal.viewholder;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.display.LayoutDimens;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.util.TextViewUtil;

/**
 * 图书item
 * 包括封面
 * 图片显示
 * 价格显示
 * 按钮显示
 * 文字显示
 */

public class BookItemHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final boolean isClickWhole;
    /**
     * Read once at construction; layoutViews uses it to decide whether square cells get their own
     * sizing.
     */
    private final boolean isTablet = DisplayUtil.isPad();
    private final boolean isPortrait;
    private final boolean isCompact;
    private final boolean isSelected;

    /**
     * Taken from the spanSize argument; bindDivider uses it as the number of cells in the section.
     */
    private final int totalCount;
    private final int columnCount;

    private final Activity activity;

    private final LayoutDimens config;

    private int textPaddingBottom;  // 书籍名称和底部的间隔
    private int introTopMargin;     // 简介的上边距
    private int nameTopMargin;      // 书籍名称的上边距

    private View itemView;
    private NetworkImageView coverImage;    // 封面
    private ImageView actionButton;    // 主按钮
    private TextView oriPriceText;  // 原价
    private TextView curPriceText;  // 现价
    private ImageView flagImage;

    private View cardView;      // 带阴影的虚拟（整个 view ）
    private View textArea;      // 部分区域的虚拟 view
    private TextView nameText;  // 书籍名字
    private TextView authorText;// 作者名字 || 推荐理由
    private TextView introText; // 摘要（宣传语）

    private View dividerLine;   // 分割线的外部包含体
    private View dividerImage;  // 分割线本身

    private final ViewerActionListener listener;

    /**
     * Set on each bind from the download state; a vertical item gets a square cover, as tall as it
     * is wide.
     */
    private boolean isVertical;

    private BookItem bookItem;
    /**
     * Code returned by applyButtonState during bindData, read by dispatchAction and by the cover
     * click.
     */
    private int actionType;

    public BookItemHolder2(View itemView, Activity activity, boolean isPortrait, boolean isCompact, boolean isSelected, boolean clickWhole, int columnCount, LayoutDimens config, ViewerActionListener listener, int spanSize) {
        super(itemView);

        // Portrait picks the big image margins and other orientations the small ones; layoutViews
        // applies them only to non-compact square cells on phones.
        textPaddingBottom = isPortrait ? config.bigImgTextMarginBottom : config.smallImgTextMarginBottom;
        introTopMargin = isPortrait ? config.bigImgIntroMarginTop : config.smallImgIntroMarginTop;
        nameTopMargin = isPortrait ? config.bigImgNameMarginTop : config.smallImgNameMarginTop;

        totalCount = spanSize;
        this.columnCount = columnCount;
        this.activity = activity;

        this.itemView = itemView;
        this.isCompact = isCompact;
        this.isPortrait = isPortrait;
        this.isSelected = isSelected;
        this.isClickWhole = clickWhole;
        this.config = config;
        this.listener = listener;

        // Must run before setupViews, which reads the price and button views found here.
        findViews(itemView);
        setupViews();
    }

    private void dispatchAction() {
        // 0 opens the detail record, 1 calls onClose and 2 opens the book; any other code ignores
        // the click.
        switch (actionType) {
            case 0:
                openDetail();
                break;

            case 1:
                listener.onClose();
                break;

            case 2:
                openBook();
                break;
        }
    }

    private void openBook() {
        // Passes a fixed 1 as the second argument and coverUrl as the tenth, where the package
        // holders pass 2 and an empty string.
        listener.onAction(bookItem.id,
                1,
                bookItem.downloadState,
                bookItem.itemTitle, bookItem.code, bookItem.name, bookItem.rank, bookItem.tag, bookItem.tags, bookItem.coverUrl, "");
    }

    /**
     * columnCount must not be 0, or the modulo throws ArithmeticException. Cells of the final row
     * get no divider. With 9 cells and 3 columns, positions 6 to 8 hide it. With 10 cells and 3
     * columns, only position 9 does, since the last row holds a single cell.
     */
    private void bindDivider(int position, Channel bookSet) {

        // 如果最后一行是完整的 则计算倒数一行
        // 否则就计算真正的 column
        if (totalCount % columnCount == 0) {
            if (position >= totalCount - columnCount) {
                dividerLine.setVisibility(View.GONE);
            } else {
                updateDivider(bookSet);
            }
        } else {
            if (position >= totalCount - totalCount % columnCount) {
                dividerLine.setVisibility(View.GONE);
            } else {
                updateDivider(bookSet);
            }
        }
    }

    private void findViews(View itemView) {
        coverImage = itemView.findViewById(R.id.iv_img_list);
        cardView = itemView.findViewById(R.id.rl_banner_img_list_card);
        textArea = itemView.findViewById(R.id.rl_banner_img_list_text);
        nameText = itemView.findViewById(R.id.tv_img_list_name);
        curPriceText = itemView.findViewById(R.id.tv_img_list_cur_price);
        oriPriceText = itemView.findViewById(R.id.tv_img_list_ori_price);
        actionButton = itemView.findViewById(R.id.btn_img_list_action);
        flagImage = itemView.findViewById(R.id.iv_book_type_flag);

        // Compact layouts skip these lookups, so authorText, introText and the divider views stay
        // null; each later use sits behind a !isCompact check.
        if (!isCompact) {
            authorText = itemView.findViewById(R.id.tv_img_list_author);
            introText = itemView.findViewById(R.id.tv_img_list_intro);
            dividerLine = itemView.findViewById(R.id.rl_img_inside_line);
            dividerImage = itemView.findViewById(R.id.img_inside_line);
        }
    }

    private void updateDivider(Channel bookSet) {
        dividerLine.setVisibility(View.VISIBLE);
        if (bookSet != null) {
            // find scale
            int scaled = BookViewUtils.getScaledOffset(bookSet);
            // A non-zero scaled offset becomes the divider image height, while zero hides the
            // image.
            if (scaled != 0) {
                ViewGroup.LayoutParams lp = dividerImage.getLayoutParams();
                lp.height = scaled;
            } else {
                dividerImage.setVisibility(View.GONE);
            }
        } else {
            // use the default
            dividerImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * apply layout dimens
     */
    private void layoutViews(boolean isVertical, boolean isSquare, Resources resource) {

        // 计算现在的宽度和高度
        final int imageWidth, imageHeight, cellWidth, cellHeight;

        if (isCompact) {

            if (isPortrait) {
                // Compact cells add the card shadow on both sides: an item 100 wide with a
                // horizontal shadow of 4 gives a cell 108 wide.
                imageWidth = config.bigListItemWidth;
                imageHeight = config.bigListItemHeight;
                cellWidth = imageWidth + config.cardShadowHorizontal * 2;
                cellHeight = imageHeight + config.cardShadowVertical * 2;
            } else {
                imageWidth = config.smallListItemWidth;
                imageHeight = config.smallListItemHeight;
                cellWidth = imageWidth + config.cardShadowHorizontal * 2;
                cellHeight = imageHeight + config.cardShadowVertical * 2;
            }

        } else {

            // 图书列表

            if (isPortrait) {
                // Full list cells take their shadow sizes ready-made from LayoutDimens instead of
                // adding the shadow here.
                imageWidth = config.bigImgWidth;
                imageHeight = config.bigImgHeight;
                cellWidth = config.bigImgWidthShadow;
                cellHeight = config.bigImgHeightShadow;

            } else {
                imageWidth = config.smallImgWidth;
                imageHeight = config.smallImgHeight;
                cellWidth = config.smallImgWidthShadow;
                cellHeight = config.smallImgHeightShadow;
            }
        }

        // A vertical item's cover height is set to the image width, so it shows as a square;
        // otherwise the configured height is kept.
        int newImgHeight = isVertical ? imageWidth : imageHeight;
        // adjust 图像
        ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
        lp.height = newImgHeight;
        lp.width = imageWidth;

        // the compact style has no other elements
        if (!isCompact) {

            // 最外层带阴影的虚拟大小
            RelativeLayout.LayoutParams cardLp = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            // Tablets and non-square cells keep the full cell height, while square cells on phones
            // are made as tall as they are wide; the text area below follows the same height.
            if (isTablet || !isSquare) {
                cardLp.height = cellHeight;
                cardLp.width = cellWidth;
            } else {
                cardLp.width = cellWidth;
                cardLp.height = cellWidth;
            }

            // 去掉图形区域的虚拟大小
            RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams) textArea.getLayoutParams();

            // 小图平板不处理
            if (isTablet || !isSquare) {
                textLp.height = cellHeight;
            } else {
                textLp.height = cellWidth;
            }

            // 如果不是平板
            if (!isTablet && isSquare) {
                // Only square cells on phones get the chosen name and intro margins and the
                // text-area bottom padding; other layouts keep the values from the layout file.
                RelativeLayout.LayoutParams nameLp = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
                nameLp.setMargins(nameLp.leftMargin, nameTopMargin, nameLp.rightMargin, nameLp.bottomMargin);

                RelativeLayout.LayoutParams introLp = (RelativeLayout.LayoutParams) introText.getLayoutParams();
                introLp.setMargins(introLp.leftMargin, introTopMargin, introLp.rightMargin, introLp.bottomMargin);

                textArea.setPadding(textArea.getPaddingLeft(),
                        textArea.getPaddingTop(),
                        textArea.getPaddingRight(),
                        textPaddingBottom);
            }
        } else {

            // compact
            final int cellHeight1 = isSquare ? cellWidth : cellHeight;
            // Compact cells have no text area; square ones become cellWidth by cellWidth and
            // others cellWidth by cellHeight.
            RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            cardParams.width = cellWidth;
            cardParams.height = cellHeight1;
        }
    }

    private void setupViews() {

        // if click whole, the whole item handles the click
        if (isClickWhole) {
            // In whole-item mode the item view takes every click, and the cover and button get no
            // listeners of their own.
            itemView.setOnClickListener(this);

            RelativeLayout.LayoutParams ruleLp = (RelativeLayout.LayoutParams) oriPriceText.getLayoutParams();
            // The original price drops its START_OF rule and aligns to the parent's end instead.
            ruleLp.removeRule(RelativeLayout.START_OF);
            ruleLp.addRule(RelativeLayout.ALIGN_PARENT_END);

        } else {
            coverImage.setOnClickListener(this);
            actionButton.setOnClickListener(this);
        }
    }

    private void openDetail() {
        ReadingTaskManager.getInstance().openBookWithRecord(activity, bookItem.id, false, bookItem.rank, bookItem.code, bookItem.name, bookItem.downloadState);
    }

    /**
     * isSquare is unboxed when passed to layoutViews, so a null value throws NullPointerException.
     */
    public void bindData(int cellPosition, BookItem bookItem, Boolean isSquare, Channel bookSet) {
        // -------------- prepare --------------
        this.bookItem = bookItem;

        // -------------- initialize framework --------------
        Resources resources = VVPApplication.instance.getResources();

        // -------------- image --------------

        isVertical = AppStateChecks.isTypeTwoToFour(bookItem.downloadState);

        String coverPath = ImageUtils.buildFilePath(bookItem.downloadState, bookItem.code, bookItem.name, bookItem.tag, false);

        ImageUtils
                .setupNetworkImage(coverImage, coverPath, bookItem.downloadState);

        // -------------- name -> subtitle --------------
        TextViewUtil.setTextOrFallback(nameText, bookItem);

        // -------------- price --------------
        BookViewUtils.bindPriceLabelsWithFlags(bookItem, resources, oriPriceText, curPriceText, !isClickWhole, isPortrait && isCompact);

        // -------------- action --------------
        actionType = BookViewUtils.applyButtonState(this.isSelected, bookItem, actionButton, isClickWhole);

        // -------------- dimens --------------
        layoutViews(isVertical, isSquare, resources);

        // Author, intro and divider exist only outside the compact style; the author view is
        // filled from coverUrl and the intro from url.
        if (!isCompact) {

            // data area
            TextViewUtil.setTextIfValid(authorText, bookItem.coverUrl);
            TextViewUtil.setTextIfValid(introText, bookItem.url);

            // -------------- divider --------------
            bindDivider(cellPosition, bookSet);
        }

        // -------------- bookType --------------
        BookViewUtils.setFlagIcon(flagImage, bookItem.flag);
    }

    @Override
    public void onClick(View view) {

        // Cases match on the clicked view's id. Which views reach here depends on setupViews: the
        // cover and button, or the item view in whole-item mode.
        switch (view.getId()) {
            case R.id.iv_img_list: {

                // the cover resolves its action from the button state and the read status
                int displayMode = BookViewUtils.getDisplayMode(actionType, bookItem.readStatus);
                // 0 opens the book, 1 calls onClose and any other value opens the detail record.
                switch (displayMode) {
                    case 0:
                        openBook();
                        break;

                    case 1:
                        listener.onClose();
                        break;

                    default:
                        openDetail();
                        break;
                }
                break;
            }

            case R.id.btn_img_list_action:

                dispatchAction();
                break;

            // 小方格整个可以点
            case R.id.root_img_list:
                // Reached only when the clicked view carries root_img_list; it hands the whole
                // BookItem to the listener instead of an action code.
                listener.onBookSelected(bookItem);
                break;
        }
    }
}
