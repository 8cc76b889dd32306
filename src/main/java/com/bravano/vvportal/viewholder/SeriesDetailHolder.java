/*
 * Fills the header of a series detail screen from a SeriesBinding: intro text, a cover banner with
 * a blurred backdrop in landscape, and a price row. bind sets the intro, starts the cover load and
 * then decides the price row. The cover is looked up in the memory cache, then loaded by a
 * BitmapLoadTask, then fetched with a Volley request when that load returns null. Every async
 * result is applied only if the view's tag still holds the path it was requested for, so a
 * recycled holder does not show an earlier series' cover.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.model.SeriesBinding;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.task.BitmapLoadTask;
import com.bravano.vvportal.task.BitmapScaleTask;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.util2.HashUtil;

/**
 * Holder for the series detail header section.
 * Displays series cover, intro text, price info, and optional blur background.
 */
public class SeriesDetailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BitmapScaleTask.ScaleCallback, BitmapLoadTask.BitmapCallback {

    private SeriesDetailListener listener;

    private SeriesBinding series;

    private TextView oriPriceView;
    private TextView introView;

    private View headView;
    private View priceLayout;

    private ImageView bannerImage;
    private View coverContainer;
    private TextView curPriceView;
    /**
     * Both maskView and blurImage are checked for null before use, so a layout without them skips
     * the blur handling.
     */
    private ImageView blurImage;

    private View maskView;

    public SeriesDetailHolder(View itemView) {
        super(itemView);

        bindViews(itemView);
        setupLayout();
        // Runs after bindViews because it sizes coverContainer.
        setupBannerHeight();
    }

    /**
     * Set up banner image height based on screen width and margin.
     */
    private void setupBannerHeight() {
        Resources res = VVPApplication.instance.getResources();
        int margin = res.getDimensionPixelSize(R.dimen.global_margin_h);
        // The banner height comes from the shared ratio helper given the horizontal margin, and
        // the cast truncates it to whole pixels.
        float height = BookViewUtils.getBannerWidthRatio(false, margin);
        coverContainer.getLayoutParams().height = (int) height;
    }

    /**
     * Find all view references from the inflated layout.
     */
    private void bindViews(View view) {
        coverContainer = view.findViewById(R.id.rl_series_detail_series_cover);
        headView = view.findViewById(R.id.bl_series_detail_head);
        introView = (TextView) view.findViewById(R.id.series_detail_series_intro);
        priceLayout = view.findViewById(R.id.rl_series_detail_price);
        oriPriceView = (TextView) view.findViewById(R.id.tv_series_ori_price);
        curPriceView = (TextView) view.findViewById(R.id.tv_series_cur_price);
        bannerImage = (ImageView) coverContainer.findViewById(R.id.iv_big_banner);
        maskView = coverContainer.findViewById(R.id.mask_big_banner);
        blurImage = (ImageView) coverContainer.findViewById(R.id.iv_big_banner_blur);
    }

//************************loadBitmap local func*********************************************************************************

    private void fetchBitmap(final ImageView imageView, final String channelCoverPath, final String cacheKey) {
        // Width and height limits of 0 make Volley decode the image at full size. The result is
        // stored in the memory and disk caches under cacheKey before the tag check, so it is
        // cached even if the view now shows another path.
        ImageRequest request = new ImageRequest(channelCoverPath, new Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bitmap) {
                // cache the bitmap
                VVPApplication.instance.memoryCache.putBitmap(cacheKey, bitmap);
                VVPApplication.instance.diskCache.putBitmapToDisk(cacheKey, bitmap, channelCoverPath);

                // apply to the view if it still points to the same cover
                String tag = (String) imageView.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(tag) && tag.equals(channelCoverPath)) {
                    imageView.setImageBitmap(bitmap);
                    showBlurBackground(bitmap, channelCoverPath);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String tag = (String) imageView.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(tag) && tag.equals(channelCoverPath)) {
                    // On error the banner and the blur both show the default series color, again
                    // only for a view still tagged with this path.
                    imageView.setImageResource(R.color.bg_series_def);
                    showBlurBackground(null, channelCoverPath);
                }
            }
        });
        VVPApplication.instance.requestQueue.add(request);
    }

    /**
     * Display the blur background layer.
     */
    private void showBlurBackground(Bitmap bitmap, String path) {
        if (DisplayUtil.isLandscape()) {
            if (maskView != null && blurImage != null) {
                maskView.setVisibility(View.VISIBLE);
                blurImage.setVisibility(View.VISIBLE);

                // The blur is cached under the MD5 of the path plus a ".blur" suffix, so its key
                // differs from the sharp cover's key, which is the MD5 of the path alone.
                String blurKey = HashUtil.getStringMd5(path + ".blur");
                Bitmap cached = VVPApplication.instance.memoryCache.getBitmap(blurKey);

                if (cached == null) {
                    // With no source bitmap, as on the network error path, the blur shows the
                    // default color; otherwise a BitmapScaleTask builds it on the app executor and
                    // onScaled applies and caches it.
                    if (bitmap == null) {
                        blurImage.setImageResource(R.color.bg_series_def);
                    } else {
                        // apply blur effect and cache the result
                        new BitmapScaleTask(0, path, blurKey, this).executeOnExecutor(VVPApplication.instance.executor, 30, 4, bitmap);
                    }
                } else {
                    blurImage.setImageBitmap(cached);
                }
            }
        } else {
            if (maskView != null && blurImage != null) {
                maskView.setVisibility(View.GONE);
                blurImage.setVisibility(View.GONE);
            }
            // clear banner margins on portrait
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
    }

    private void setupLayout() {
    }

    /**
     * Load the cover image for this series.
     * Tries memory cache first, then loads from disk if needed.
     */
    private void loadCover() {
        String coverPath = ImageUtils.getBookListImagePath(series.series.code,
                series.series.name, series.series.thumb);

        // store the path as a tag so we can verify it after async load
        bannerImage.setTag(R.id.book_set_goods_channel_cover, coverPath);
        bannerImage.setTag(R.id.book_set_goods_obj, series);

        if (blurImage != null) {
            blurImage.setTag(R.id.book_set_goods_channel_cover, coverPath);
        }
        loadBannerImage(coverPath);
    }

    /**
     * Try to load the banner image from memory cache.
     * Otherwise starts a background load task.
     */
    private void loadBannerImage(String path) {
        // Memory lookups use the MD5 of the path, the same key BitmapLoadTask receives here and
        // later returns to onBitmapLoaded.
        String cacheKey = HashUtil.getStringMd5(path);
        Bitmap cached = VVPApplication.instance.memoryCache.getBitmap(cacheKey);

        if (cached != null) {
            bannerImage.setImageBitmap(cached);
            showBlurBackground(cached, path);
        } else {
            // The task returns to onBitmapLoaded with the path and key given here.
            new BitmapLoadTask(path, cacheKey, this).executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    /**
     * Bind the current original and current prices into the TextViews.
     */
    private void bindPriceText(Resources r) {
        // Both price views read series.series.level, and the struck-through original price also
        // takes series.series.weight.
        TextViewUtil.setStrikePriceText(r, oriPriceView, series.series.weight, series.series.level, false);
        TextViewUtil.setPriceText(r, curPriceView, series.series.level);
    }

    /**
     * Show the prices for charged goods, otherwise hide the price row.
     */
    private void updatePriceVisibility(Resources r) {
        // Prices show only when both the series type check and the sell status check pass; the
        // checked flag picks the promotion or regular style before the price text is filled in.
        if (AppStateChecks.isMediaType(series.series.seriesType)) {
            if (AppStateChecks.isTypeTwoOrThree(series.series.sellStatus)) {
                priceLayout.setVisibility(View.VISIBLE);
                bindPriceByType(r);

                if (series.series.checked) {
                    applyPromotionStyle(r);
                } else {
                    applyRegularStyle(r);
                }

                bindPriceText(r);
            } else {
                hidePriceLayout();
            }
        } else {
            hidePriceLayout();
        }
    }

    /**
     * Hide the price row; the intro is hidden too when it has no text.
     */
    private void hidePriceLayout() {
        // The intro was filled from bindingKey in bind, so when that key is empty the intro is
        // hidden together with the price row.
        if (TextUtils.isEmpty(series.bindingKey)) {
            introView.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        } else {
            priceLayout.setVisibility(View.GONE);
        }
    }

    private void bindPriceByType(Resources r) {
        // A bindingIndex of 1 selects the custom price style, and any other value selects the
        // default one.
        if (series.bindingIndex == 1) {
            applyCustomPriceStyle(r);
        } else {
            applyDefaultPriceStyle(r);
        }
    }

    private void applyCustomPriceStyle(Resources r) {

    }

    private void applyDefaultPriceStyle(Resources r) {

    }

    private void applyRegularStyle(Resources r) {
    }

    private void applyPromotionStyle(Resources r) {

    }

    /**
     * Bind series data into the view. This is called when the object binds to the view.
     */
    public void bind(SeriesBinding item) {
        // series is assigned first because loadCover and all the price methods read it.
        this.series = item;
        Resources r = VVPApplication.instance.getResources();
        // The intro is set before the price logic because hidePriceLayout may then hide it when
        // bindingKey is empty.
        TextViewUtil.setTextIfValid(introView, series.bindingKey);

        loadCover();

        updatePriceVisibility(r);
    }

//***************************Callback*******************************************************************************

    public interface SeriesDetailListener {
    }

    public void setListener(SeriesDetailListener listener) {
        this.listener = listener;
    }

//*************************************View listener****************************************************************

    @Override
    public void onClick(View view) {
    }

//*************************************end listener*****************************************************************

//***********************Bitmap callback***********************************************************************************

    @Override
    public void onScaled(int actionID, String src, String dst, Bitmap bitmap) {
        if (blurImage != null) {
            String tag = (String) blurImage.getTag(R.id.book_set_goods_channel_cover);
            // The blur is applied only if it is non-null and its source still matches the blur
            // view's tag; a null result for the current source shows the default color.
            if (bitmap != null && !TextUtils.isEmpty(src) && src.equals(tag)) {
                blurImage.setImageBitmap(bitmap);
                // The blur is cached under dst, the blur key given when the task was started.
                VVPApplication.instance.memoryCache.putBitmap(dst, bitmap);
                return;
            }
            if (TextUtils.isEmpty(src) || src.equals(tag)) {
                blurImage.setImageResource(R.color.bg_series_def);
            }
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, String path, String cacheKey) {
        // A decoded bitmap is cached and applied to each view still tagged with this path, and the
        // blur is built from it. A null result falls through to a network fetch into the banner.
        if (bitmap != null) {
            VVPApplication.instance.memoryCache.putBitmap(cacheKey, bitmap);

            if (bannerImage != null) {
                String tag = (String) bannerImage.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(tag) && tag.equals(path)) {
                    bannerImage.setImageBitmap(bitmap);
                }
            }

            if (blurImage != null) {
                String tag = (String) blurImage.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(tag) && tag.equals(path)) {
                    // tag equals path at this point, so the blur key is built from the same path
                    // as the cover.
                    showBlurBackground(bitmap, tag);
                }
            }
        } else {
            fetchBitmap(bannerImage, path, cacheKey);
        }
    }

//***********************end Bitmap callback*******************************************************************************
}
