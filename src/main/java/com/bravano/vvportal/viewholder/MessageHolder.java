/*
 * Binds one Announcement to a message row. bind() works out the buy state, shows or hides the
 * attachment block by annType, sizes the cover, and fills in the date, texts and unread flag. The
 * cover is looked up in the shared memory cache, then in the disk cache on an AsyncTask, then
 * fetched with a Volley ImageRequest, and each later stage stores what it finds in the earlier
 * caches. The ImageView tag holds the cache key of the current bind so results for a recycled row
 * are dropped. Taps are throttled, then routed to MessageActionListener by annType, actionMode and
 * buyState.
 */
package com.bravano.vvportal.viewholder;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.util2.HashUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    //region 各组件引用
    private View itemView;
    private View readFlag;
    private TextView titleText;
    private TextView dateText;
    private TextView contentText;
    private ImageView coverImage;
    private View arrowIcon;
    private ImageView buyIcon;
    private View buyButton;
    private View innerLayout;
    private View accessoryCover;
    //endregion
    private MessageActionListener listener;
    //数据
    private Announcement message;
    private int position;
    //状态
    private int buyState;
    /**
     * Decides what an attachment tap does. annType 1 takes it from BookViewUtils.getButtonAction
     * and annType 2 always sets 2. onAccessoryClick reads it only for those two types when an item
     * is present, which are the cases where computeBuyState assigns it.
     */
    private int actionMode;
    //图尺寸
    private final int coverWidth;
    private final int coverHeight;

    /**
     * setClickListeners uses the views found by bindViews, so it has to run after it.
     */
    public MessageHolder(View itemView, MessageActionListener messageActionListener, int coverWidth, int coverHeight) {
        super(itemView);
        bindViews(itemView);
        setClickListeners();
        listener = messageActionListener;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }

    private void bindViews(View root) {
        this.itemView = root;
        readFlag = root.findViewById(R.id.ic_msg_read_flag);
        titleText = (TextView) root.findViewById(R.id.tv_msg_title);
        dateText = (TextView) root.findViewById(R.id.tv_msg_date);
        contentText = (TextView) root.findViewById(R.id.tv_msg_content);
        coverImage = (ImageView) root.findViewById(R.id.iv_msg_accessory_cover);
        accessoryCover = root.findViewById(R.id.rl_msg_accessory);
        arrowIcon = root.findViewById(R.id.iv_msg_accessory_arrow);
        buyIcon = (ImageView) root.findViewById(R.id.iv_msg_accessory_buy);
        buyButton = root.findViewById(R.id.btn_msg_accessory_buy);
        innerLayout = root.findViewById(R.id.bl_msg_inner);
    }

    //根据消息类型显示附件图片部分
    private void loadAccessory(){
        // Stays null for annType 5, for the default branch, and for types 1 and 2 without an item,
        // so no cover load starts in those cases.
        String fullPath = null;

        if (message.annType == 2) {
            if (message.annItem != null) {
                // annItem is cast to Series for annType 2 and to BookItem for annType 1; an item
                // of another class throws ClassCastException here.
                fullPath = ImageUtils.getBookListImagePath(message.annItem.code, message.annItem.name, ((Series) message.annItem).thumb);
            }
            // The white placeholder replaces the previous row's cover while the asynchronous load
            // runs.
            coverImage.setImageResource(R.color.white);
            coverImage.setVisibility(View.VISIBLE);
            showAccessory();
            updateBuyState();
            
        } else if (message.annType == 1) {
            if (message.annItem != null) {
                int downloadState = ((BookItem) message.annItem).downloadState;
                fullPath = ImageUtils.buildFilePath(downloadState, message.annItem.code, message.annItem.name, message.annItem.tag, false, true);
            }
            coverImage.setImageResource(R.color.white);
            coverImage.setVisibility(View.VISIBLE);
            showAccessory();
            updateBuyState();

        } else if (message.annType == 5) {
            hideAccessory();
        } else {
            // Any annType other than 1, 2 or 5 shows the attachment area without a cover image and
            // with the arrow.
            coverImage.setVisibility(View.GONE);
            showAccessory();
            showArrow();
        }
        if (!TextUtils.isEmpty(fullPath) && message.annItem != null) {
            // Series items keep -1, which reaches the bg_channel default in onErrorResponse if the
            // network load fails.
            int downloadState = -1;
            if (message.annItem instanceof BookItem) {
                downloadState = ((BookItem) message.annItem).downloadState;
            }
            loadCover(fullPath, downloadState);
        }
    }

    //更新购买状态,显示购买按钮或者箭头
    private void updateBuyState() {
        if (buyState == 0) {
            showArrow();
        } else {
            showBuyButton();
            if (buyState == 1) {
                buyIcon.setImageResource(R.mipmap.btn_book_set_login);
            } else if (buyState == 2) {
                buyIcon.setImageResource(R.mipmap.btn_book_set_buy);
            }
        }
    }
    
    private void showArrow(){
        arrowIcon.setVisibility(View.VISIBLE);
        buyIcon.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
    }

    private void showBuyButton(){
        arrowIcon.setVisibility(View.GONE);
        buyIcon.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
    }

    private void showAccessory(){
        accessoryCover.setVisibility(View.VISIBLE);
        innerLayout.setVisibility(View.VISIBLE);
    }

    private void hideAccessory(){
        accessoryCover.setVisibility(View.GONE);
        innerLayout.setVisibility(View.GONE);
    }
    
    /**
     * For a series, an unchecked item whose sellStatus passes AppStateChecks.isTypeTwoOrThree gets
     * buyState 2; every other series case gets 0, and each series path sets actionMode 2. A null
     * item or any other annType leaves buyState 0.
     */
    private void computeBuyState(){
        buyState = 0;
        if (message.annItem != null) {
            if (message.annType == 1) {
                BookItem book = (BookItem) message.annItem;
                buyState = BookViewUtils.getButtonType(book.sellStatus, book.checked);
                actionMode = BookViewUtils.getButtonAction(book.sellStatus, book.checked, book.readStatus);
            } else if (message.annType == 2) {
                if (AppStateChecks.isTypeTwoOrThree(((Series) message.annItem).sellStatus)) {
                    if (message.annItem.checked) {
                        buyState = 0;
                        actionMode = 2;
                    } else {
                        buyState = 2;
                        actionMode = 2;
                    }
                } else {
                    buyState = 0;
                    actionMode = 2;
                }
            }
        }
    }
    
    //点击附件部分
    private void onAccessoryClick(){
        switch (message.annType) {
            case 1:
                if (message.annItem != null && message.annItem.itemType == 1 && VVPApplication.instance.user != null) {
                    if (actionMode == 0) {
                        listener.onOpenOrAuth(message);
                    } else if (actionMode == 1) {
                        listener.onBuy(message);
                    } else {
                        listener.onBookRead(message);
                    }
                }
                break;
            case 2:
                if (message.annItem != null && message.annItem.itemType == 2 && VVPApplication.instance.user != null) {
                    if (actionMode == 0) {
                        listener.onOpenOrAuth(message);
                    } else {
                        listener.onOpenAttachment(message);
                    }
                }
                break;
            case 3:
                listener.onFeedbackOpen(message);
                break;
            case 4:
                listener.onNoticeOpen(message);
                break;
            default:
                break;
        }
    }

    /**
     * The key is the MD5 of the path plus ".mini". The tag is set in both branches, so a pending
     * load from an earlier bind stops matching this ImageView.
     */
    private void loadCover(String filePath, int downloadState) {
        final String key = HashUtil.getStringMd5(filePath + ".mini");

        Bitmap bitmap = VVPApplication.instance.memoryCache.getBitmap(key);
        if (bitmap != null) {
            coverImage.setTag(key);
            coverImage.setImageBitmap(bitmap);
        } else {
            coverImage.setTag(key);
            CoverLoadTask task = new CoverLoadTask(key, filePath, downloadState);
            // The empty array only fills the varargs parameter; loadBitmap ignores params and
            // reads cacheKey.
            task.executeOnExecutor(VVPApplication.instance.executor, new String[0]);
        }
    }

    /**
     * doInBackground runs on VVPApplication's executor and onPostExecute on the main thread. A
     * disk miss falls through to requestCover with the original path and type.
     */
    private class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final String cacheKey;
        private final String sourcePath;
        private final int coverType;

        public CoverLoadTask(String cacheKey, String sourcePath, int coverType) {
            this.cacheKey = cacheKey;
            this.sourcePath = sourcePath;
            this.coverType = coverType;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }

        protected Bitmap loadBitmap(String... params) {
            return VVPApplication.instance.diskCache.getCachedBitmap(cacheKey);
        }

        protected void onBitmapLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                VVPApplication.instance.memoryCache.putBitmap(cacheKey, bitmap);
                // The disk-cache branch, like the network callbacks, sets the bitmap only if the
                // tag still matches.
                if (cacheKey.equals(coverImage.getTag())) {
                    coverImage.setImageBitmap(bitmap);
                }
            } else {
                requestCover(sourcePath, cacheKey, coverType);
            }
        }
    }

    /**
     * Volley decodes the response to fit within 54 by 72 with center crop. The bitmap is put into
     * both caches before the tag check, so a row that has been rebound still leaves the image
     * cached for later binds.
     */
    private void requestCover(final String filePath, final String key, final int downloadState) {
        ImageRequest request = new ImageRequest(filePath, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                String tagStr = (String) coverImage.getTag();
                VVPApplication.instance.memoryCache.putBitmap(key, bitmap);   // 图片放入缓存
                VVPApplication.instance.diskCache.putBitmapToDisk(key, bitmap, filePath);
                if (!TextUtils.isEmpty(tagStr) && tagStr.equals(key)) {
                    coverImage.setImageBitmap(bitmap);
                }
            }
        }, 54, 72, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String tagStr = (String) coverImage.getTag();
                if (!TextUtils.isEmpty(tagStr) && tagStr.equals(key)) {
                    // By downloadState, 0 and 1 use the book default and 2 to 4 the multimedia
                    // default. Anything else, including the -1 used for series, gets the channel
                    // background.
                    if (downloadState == 0 || downloadState == 1) {
                        coverImage.setImageResource(R.mipmap.bg_def_book);
                    } else if (downloadState == 2) {
                        coverImage.setImageResource(R.mipmap.bg_def_multimedia);
                    } else if (downloadState == 3) {
                        coverImage.setImageResource(R.mipmap.bg_def_multimedia);
                    } else if (downloadState == 4) {
                        coverImage.setImageResource(R.mipmap.bg_def_multimedia);
                    } else {
                        coverImage.setImageDrawable(VVPApplication.instance.getResources().getDrawable(R.drawable.bg_channel));
                    }
                }
            }
        });
        VVPApplication.instance.requestQueue.add(request);
    }
    
    private void setClickListeners() {
        itemView.setOnClickListener(this);
        accessoryCover.setOnClickListener(this);
        buyButton.setOnClickListener(this);
    }
    
    private void updateCoverSize() {
        // Course books get a square cover of coverWidth by coverWidth; others get coverWidth by
        // coverHeight.
        int h = AppStateChecks.isSpecialCourse(message.annItem) ? coverWidth : coverHeight;
        ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
        layoutParams.height = h;
        layoutParams.width = coverWidth;
    }

    /**
     * computeBuyState has to run before loadAccessory, because updateBuyState there reads
     * buyState.
     */
    public void bind(Announcement message, int position) {
        this.message = message;
        this.position = position;
        computeBuyState();
        loadAccessory();
        updateCoverSize();
        //主体
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // publishTime is in seconds. The long literal keeps the multiplication in long arithmetic,
        // so large values do not overflow int before becoming milliseconds for Date.
        TextViewUtil.setTextIfValid(dateText, sdf.format(new Date(message.publishTime * 1000L)));
        TextViewUtil.setTextIfValid(titleText, message.annBody);
        TextViewUtil.setTextIfValid(contentText, message.annTitle);

        // annState 2 stops the row from being clickable and hides the unread flag. Any other value
        // makes it clickable and shows the flag.
        if (message.annState == 2) {
            // read
            itemView.setClickable(false);
            readFlag.setVisibility(View.GONE);
        } else {
            itemView.setClickable(true);
            readFlag.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (DisplayUtil.isActionThrottled()) return;

        // An unread message (annState 1) is reported before the switch, whichever of the three
        // views was tapped.
        if (message.annState == 1) {
            listener.onMessageOpen(position, message);
        }

        switch (v.getId()) {
            case R.id.rl_msg_container:
                // Disables further container clicks until the next bind sets the row clickable
                // again.
                v.setClickable(false);
                break;
            case R.id.rl_msg_accessory:
                onAccessoryClick();
                break;
            case R.id.btn_msg_accessory_buy:
                // Without an item, the buy button does nothing.
                if (message.annItem == null) {
                    return;
                }
                // On this button, buyState 1 calls onOpenOrAuth and 2 calls onBuy.
                if (buyState == 1) {
                    listener.onOpenOrAuth(message);
                } else if (buyState == 2) {
                    listener.onBuy(message);
                }
                break;
        }
    }

    public interface MessageActionListener {

        void onMessageOpen(int position, Announcement message);

        void onOpenAttachment(Announcement message);

        void onBookRead(Announcement message);

        void onNoticeOpen(Announcement message);

        void onFeedbackOpen(Announcement message);

        void onOpenOrAuth(Announcement message);

        void onBuy(Announcement message);

    }
}
