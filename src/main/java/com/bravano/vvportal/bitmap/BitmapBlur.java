/*
 * Loads an image from a memory cache, then from a local file or disk cache, then from the network,
 * and makes a blurred copy of it with a two-pass stack blur. loadImage is the entry point. A
 * memory hit is reported synchronously; on a miss, loadAndDeliver reads storage on the computation
 * scheduler and falls back to downloadAndDeliver. The storage and download paths pass the sharp
 * bitmap to onSuccess and then call blurAndDeliver. That method blurs off the main thread and
 * delivers the result to BitmapProvider.setBitmap and onBlurred on the main thread. The caches and
 * the request queue are shared through VVPApplication.instance.
 */
package com.bravano.vvportal.bitmap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.VVPApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Lint's CheckResult warning is suppressed because each subscribe call discards the Disposable it
 * returns, so these subscriptions cannot be cancelled from here.
 */
@SuppressLint("CheckResult")
public class BitmapBlur {
    /**
     * Blurs the region that starts at the image centre and spans width/scale by height/scale. For
     * a 400x300 image with scale 2, that is the 200x150 lower-right quarter starting at (200,150).
     * A scale of 0 throws ArithmeticException here, outside stackBlur's catch.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius, int scale) {
        int dstWidth = bitmap.getWidth() / scale;
        int dstHeight = bitmap.getHeight() / scale;
        int cropXPosition = bitmap.getWidth() / 2;
        int cropYPosition = bitmap.getHeight() / 2;
        return stackBlur(bitmap, radius, dstWidth, dstHeight, cropXPosition, cropYPosition);
    }

    /**
     * Crops the region, then runs two passes. The horizontal pass reads pix and writes the
     * per-channel arrays r, g and b. The vertical pass reads those arrays and writes back into
     * pix, keeping each pixel's alpha. Returns the new bitmap, or null after any exception.
     */
    private static Bitmap stackBlur(Bitmap sentBitmap, int radius, int cropWidth,
                                    int cropHeight, int startX, int startY) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(sentBitmap, startX, startY, cropWidth, cropHeight);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pix = new int[w * h];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);

            int wm = w - 1;
            int hm = h - 1;
            int pixArrayLength = w * h;
            // Size of the sliding window: 2*radius+1 pixels, so radius 3 gives 7.
            int wideDiameter = radius + radius + 1;

            // for calc rgb
            int[] r = new int[pixArrayLength];
            int[] g = new int[pixArrayLength];
            int[] b = new int[pixArrayLength];
            int redSum, greenSum, blueSum;
            int yPosition;
            int pixelPos;

            // Each pixel in the window is weighted radius+1-|offset|. These weights sum to
            // (radius+1)^2, and divisor is (2r+2)>>1 = r+1. For radius 3 the weights are
            // 1+2+3+4+3+2+1 = 16 = 4^2.
            int div = wideDiameter + 1;
            // Shared by both passes: the horizontal pass stores the clamped incoming column per x,
            // and the vertical pass stores the incoming row offset per y, hence the size max(w,h).
            int[] vMin = new int[Math.max(w, h)];
            int divisor = (div >> 1);
            int divisorSquare = divisor * divisor;

            // divTable turns a weighted sum into the average for every possible sum. For radius 3,
            // the largest sum is 255*16 = 4080, which is below factor 4096, so a lookup always
            // stays inside the table.
            int factor = 256 * divisorSquare;
            int[] divTable = new int[factor];

            for (int lTable = 0; lTable < factor; lTable++) {
                divTable[lTable] = (lTable / (divisorSquare));
            }

            // Ring buffer of the RGB values currently in the window, one slot per window position.
            int[][] sirArray = new int[wideDiameter][3];
            int positionPair;
            int[] lColor;
            int divisorPlus = radius + 1;

            int sirPoint;
            int routSum;
            int greenOutSum;
            int blueOutSum;
            int redInSum;
            int greenInSum;
            int blueInSum;
            int currentSirPointer;
            int lastPixelPos;
            int sampleCoefficient;

            int currentCoefficient;
            pixelPos = 0;
            yPosition = 0;

            // calculate horizontal blur
            for (int yPosition1 = 0; yPosition1 < h; yPosition1++) {

                // The sums are reset for each row, because every row is blurred on its own.
                greenSum = redSum = blueSum = 0;
                routSum = greenOutSum = blueOutSum = redInSum = greenInSum = blueInSum = 0;

                // Primes the window centred on the row's first pixel. Negative offsets clamp to
                // that first pixel and offsets past wm clamp to the last pixel. Offsets up to 0
                // (the left half and the centre) go into the out sums, and positive offsets go
                // into the in sums.
                for (int sampleCoefficient1 = -radius; sampleCoefficient1 <= radius; sampleCoefficient1++) {
                    int color = pix[pixelPos + Math.min(wm, Math.max(sampleCoefficient1, 0))];

                    lColor = sirArray[sampleCoefficient1 + radius];
                    lColor[0] = (color & 0xff0000) >> 16;
                    lColor[1] = (color & 0x00ff00) >> 8;
                    lColor[2] = (color & 0x0000ff);

                    currentCoefficient = divisorPlus - Math.abs(sampleCoefficient1);
                    redSum += (lColor[0] * currentCoefficient);
                    greenSum += (lColor[1] * currentCoefficient);
                    blueSum += (lColor[2] * currentCoefficient);

                    if (sampleCoefficient1 > 0) {
                        redInSum += lColor[0];
                        greenInSum += lColor[1];
                        blueInSum += lColor[2];
                    } else {
                        routSum += lColor[0];
                        greenOutSum += lColor[1];
                        blueOutSum += lColor[2];
                    }
                }
                // sirPoint marks the slot of the pixel being output.
                sirPoint = radius;

                for (int xPosition2 = 0; xPosition2 < w; xPosition2++) {

                    // The weighted sum divided by (radius+1)^2 gives the blurred channel value for
                    // this pixel.
                    r[pixelPos] = divTable[redSum];
                    g[pixelPos] = divTable[greenSum];
                    b[pixelPos] = divTable[blueSum];

                    // Sliding the window one step: subtracting the out sums lowers the weight of
                    // every left-half pixel by one. Adding the in sums further down raises every
                    // right-half pixel by one, so each weight moves one position along.
                    redSum -= routSum;
                    greenSum -= greenOutSum;
                    blueSum -= blueOutSum;

                    // Slot of the pixel leaving on the left. Adding wideDiameter keeps the operand
                    // non-negative; for radius 3 and sirPoint 3, this is slot 0.
                    currentSirPointer = (sirPoint - radius + wideDiameter) % wideDiameter;
                    lColor = sirArray[currentSirPointer];

                    routSum -= lColor[0];
                    greenOutSum -= lColor[1];
                    blueOutSum -= lColor[2];

                    // The incoming column depends only on x, so it is computed once, on row 0.
                    // Clamping at wm repeats the last pixel at the right edge: with radius 3 and w
                    // 10, x=8 gives min(12,9) = 9.
                    if (yPosition1 == 0) {
                        vMin[xPosition2] = Math.min(xPosition2 + divisorPlus, wm);
                    }
                    // The incoming pixel overwrites the slot just vacated, so the ring buffer
                    // always holds exactly the current window.
                    positionPair = pix[vMin[xPosition2] + yPosition];

                    lColor[0] = (positionPair & 0xff0000) >> 16;
                    lColor[1] = (positionPair & 0x00ff00) >> 8;
                    lColor[2] = (positionPair & 0x0000ff);

                    redInSum += lColor[0];
                    greenInSum += lColor[1];
                    blueInSum += lColor[2];

                    redSum += redInSum;
                    greenSum += greenInSum;
                    blueSum += blueInSum;

                    // The centre advances, and the slot now under it moves from the incoming half
                    // to the outgoing half.
                    sirPoint++;
                    sirPoint = sirPoint % wideDiameter;

                    lColor = sirArray[(sirPoint) % wideDiameter];

                    routSum += lColor[0];
                    greenOutSum += lColor[1];
                    blueOutSum += lColor[2];

                    redInSum -= lColor[0];
                    greenInSum -= lColor[1];
                    blueInSum -= lColor[2];

                    pixelPos++;
                }
                // yPosition tracks the start of the next row, which is used to address the
                // incoming pixel.
                yPosition += w;
            }

            // vertical blur
            for (int l = 0; l < w; l++) {

                // Same scheme as the horizontal pass, applied to one column of the r, g and b
                // arrays at a time.
                greenSum = redSum = blueSum = greenOutSum = blueOutSum = 0;
                routSum = greenInSum = blueInSum = redInSum = 0;
                // The window starts radius rows above the top. max(0, ...) clamps those rows to
                // row 0, and yPosition stops advancing once j reaches hm, so short images repeat
                // their last row.
                yPosition = -radius * w;
                for (int j = -radius; j <= radius; j++) {
                    sampleCoefficient = l + Math.max(0, yPosition);

                    lColor = sirArray[j + radius];
                    lColor[0] = r[sampleCoefficient];
                    lColor[1] = g[sampleCoefficient];
                    lColor[2] = b[sampleCoefficient];

                    currentCoefficient = divisorPlus - Math.abs(j);
                    redSum += r[sampleCoefficient] * currentCoefficient;
                    greenSum += g[sampleCoefficient] * currentCoefficient;
                    blueSum += b[sampleCoefficient] * currentCoefficient;

                    if (j > 0) {
                        redInSum += lColor[0];
                        greenInSum += lColor[1];
                        blueInSum += lColor[2];
                    } else {
                        routSum += lColor[0];
                        greenOutSum += lColor[1];
                        blueOutSum += lColor[2];
                    }

                    if (j < hm) {
                        yPosition += w;
                    }
                }
                // lastPixelPos walks down the column in steps of w.
                lastPixelPos = l;
                sirPoint = radius;

                for (int sampleOutLine = 0; sampleOutLine < h; sampleOutLine++) {

                    // Keeps the original alpha byte and replaces only the RGB bytes with the
                    // vertical-pass averages.
                    pix[lastPixelPos] = (pix[lastPixelPos] & 0xff000000) | (divTable[redSum] << 16) | (divTable[greenSum] << 8) | divTable[blueSum];

                    redSum -= routSum;
                    greenSum -= greenOutSum;
                    blueSum -= blueOutSum;

                    currentSirPointer = (sirPoint - radius + wideDiameter) % wideDiameter;
                    lColor = sirArray[currentSirPointer];

                    routSum -= lColor[0];
                    greenOutSum -= lColor[1];
                    blueOutSum -= lColor[2];

                    // In column 0, vMin is refilled with row offsets (row*w), overwriting the
                    // horizontal values. All h entries are written before column 1 reads them.
                    if (l == 0) {
                        vMin[sampleOutLine] = Math.min(sampleOutLine + divisorPlus, hm) * w;
                    }
                    sampleCoefficient = l + vMin[sampleOutLine];

                    lColor[0] = r[sampleCoefficient];
                    lColor[1] = g[sampleCoefficient];
                    lColor[2] = b[sampleCoefficient];

                    redInSum += lColor[0];
                    greenInSum += lColor[1];
                    blueInSum += lColor[2];

                    redSum += redInSum;
                    greenSum += greenInSum;
                    blueSum += blueInSum;

                    sirPoint++;
                    sirPoint = sirPoint % wideDiameter;

                    lColor = sirArray[sirPoint];

                    routSum += lColor[0];
                    greenOutSum += lColor[1];
                    blueOutSum += lColor[2];

                    redInSum -= lColor[0];
                    greenInSum -= lColor[1];
                    blueInSum -= lColor[2];

                    lastPixelPos += w;
                }
            }
            // Writes the blurred pixels into the cropped bitmap, which is the one returned.
            bitmap.setPixels(pix, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success, onSuccess receives the sharp bitmap and onBlurred later receives the blurred
     * one; onFailure reports a download or blur failure.
     */
    public interface BitmapCallback {
        void onFailure();
        void onSuccess(Bitmap bitmap);
        void onBlurred(Bitmap bitmap);
    }

    /**
     * setBitmap receives each newly blurred bitmap; loadBitmap returns a previously stored blurred
     * bitmap, or null, on loadImage's memory-hit path.
     */
    public interface BitmapProvider {
        void setBitmap(Bitmap b);
        Bitmap loadBitmap();
    }

    /**
     * Blurs with radius 3 and scale 2 on the computation scheduler and delivers the result on the
     * main thread.
     */
    private static void blurAndDeliver(final BitmapCallback mCallback, final BitmapProvider mProvider, final Bitmap sharpBitmap) {

        Observable.create(new ObservableOnSubscribe<Bitmap>() {

            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) {
                Bitmap b = blurBitmap(sharpBitmap, 3, 2);

                if (b != null) {
                    emitter.onNext(b);
                } else {
                    // onFailure is called inside subscribe, before observeOn takes effect, so it
                    // runs on the computation thread; no item is emitted.
                    mCallback.onFailure();
                }
            }

        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap result) throws Exception {
                if (result != null) {
                    //update UI in Main Thread
                    if (mProvider != null) {
                        // The provider is optional; onBlurred is called whether or not one is
                        // given.
                        mProvider.setBitmap(result);
                    }
                    mCallback.onBlurred(result);
                }
            }
        });
    }

    /**
     * Fetches path through Volley, caches the response under name, then reports it and blurs it.
     */
    private static void downloadAndDeliver(final BitmapCallback mCallback, final BitmapProvider mProvider, final String name, final String path) {

        // Width and height 0 leave the decoded image at full size; ARGB_8888 keeps alpha.
        ImageRequest imageRequest = new ImageRequest(path,
                response -> {
                    // The response is cached in memory and written to disk under name; the disk
                    // format is chosen from the URL's suffix.
                    VVPApplication.instance.memoryCache.putBitmap(name, response);
                    VVPApplication.instance.diskCache.putBitmapToDisk(name, response, path);

                    //call callback
                    mCallback.onSuccess(response);

                    blurAndDeliver(mCallback, mProvider, response);
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                error -> {
                    // A network or decode error ends the request with onFailure only, so no blur
                    // is attempted.
                    mCallback.onFailure();
                });

        // The request starts only when it is added to the shared queue.
        VVPApplication.instance.requestQueue.add(imageRequest);
    }

    /**
     * Reads the bitmap from storage off the main thread; if nothing is found there, falls back to
     * the network.
     */
    private static void loadAndDeliver(final BitmapCallback mCallback, final BitmapProvider mProvider
            , final String name, final String path, final String absolutePath, final int maxWidth, final int maxHeight) {

        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) {

                Bitmap savedBitmap;
                // A non-empty absolutePath takes precedence, and the disk cache keyed by name is
                // used only when the path is empty.
                if (!TextUtils.isEmpty(absolutePath)) {
                    savedBitmap = ImageUtils.decodeSampledBitmap(absolutePath, maxWidth, maxHeight);
                } else {
                    savedBitmap = VVPApplication.instance.diskCache.getCachedBitmap(name);
                }

                if (savedBitmap != null) {
                    emitter.onNext(savedBitmap);
                } else {
                    // The download starts from the computation thread; nothing is emitted, so the
                    // consumer below does not run for this load.
                    downloadAndDeliver(mCallback, mProvider, name, path);
                }
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap result) throws Exception {
                if (result != null) {
                    //bitmap saved in memory
                    VVPApplication.instance.memoryCache.putBitmap(name, result);

                    //call callback
                    mCallback.onSuccess(result);

                    blurAndDeliver(mCallback, mProvider, result);
                }
            }
        });


    }

    /**
     * A memory hit calls onSuccess synchronously on the caller's thread. mFlagShouldBlurTitleImg
     * is consulted only on that path, whereas the storage and download paths always blur.
     */
    public static void loadImage(boolean mFlagShouldBlurTitleImg, final String path, final String name
            , final String absolutePath, final int maxWidth, final int maxHeight, final BitmapCallback mCallback, final BitmapProvider mProvider) {
        Bitmap bitmap = VVPApplication.instance.memoryCache.getBitmap(name);
        if (bitmap != null) {
            //call callback
            mCallback.onSuccess(bitmap);
            // A blurred bitmap already held by the provider is reused; otherwise the cached sharp
            // bitmap is blurred again.
            if (mFlagShouldBlurTitleImg && mProvider != null) {
                Bitmap blurBitmap = mProvider.loadBitmap();
                if (blurBitmap != null) {
                    //blur bitmap cached
                    mCallback.onBlurred(blurBitmap);
                } else {
                    blurAndDeliver(mCallback, mProvider, bitmap);
                }
            }
        } else {
            loadAndDeliver(mCallback, mProvider, name, path, absolutePath, maxWidth, maxHeight);
        }
    }
}
