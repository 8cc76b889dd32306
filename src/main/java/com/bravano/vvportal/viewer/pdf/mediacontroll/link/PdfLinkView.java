/*
 * Places one media link as a rectangle over a rendered PDF page and fills it according to the
 * link's mediaType: a styled mask that can blink, an inline SmallVideoView, a decoded image or
 * GIF, a text block read from a decrypted cache file, or a question-blank view. Callers use bind,
 * which runs three steps in a fixed order: bindData stores the item, activity, page state and
 * listener; show turns the item's fractional page coordinates into zoomed margins and size;
 * setupByLinkType adds the child views. Worker threads decode images, read text and look up video
 * URLs, then post message codes to a Handler on the creating thread: 0 blinks, 2 delivers text, 3
 * delivers an image and 4 opens the video screen. That Handler ignores every message while paused
 * is set. When no inline video exists, the lifecycle overrides forward to the full-screen video
 * through broadcasts keyed by the link's pageId.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.exception.SdCardNotMountedException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.config.PdfTiming;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.questionbank.QuestionBlank;
import com.bravano.vvportal.viewer.questionbank.event.QuestionSelectEvent;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PdfLinkView extends MediaControlView implements View.OnClickListener {
    /**
     * Host activity; bindData also uses it as the LinkViewListener, so the activity must implement
     * that interface.
     */
    private BookActivity activity;
    private BookState pageData;
    private Fragment fullScreenFragment;

    private TextView embedTextView;
    private SmallVideoView videoView;
    private ImageView imageView;
    private GifMovieView gifView;
    private Bitmap bitmap;
    private Movie movie;
    private String embedText;

    /**
     * Size in unzoomed page pixels, from the item's fractional width and height times the page (or
     * half-page) size; addQuestionBlank reads them after show has set them.
     */
    public float viewWidth;
    public float viewHeight;
    private float pageWidth;
    private float pageHeight;

    /**
     * Unzoomed position of the link's top-left corner, set by show and passed to the question
     * blank.
     */
    public float viewLeft;
    public float viewTop;
    private float pageX;
    private float pageY;

    /**
     * In a landscape two-page spread, true places the link on the right half of the page area.
     */
    private boolean doublePage;

    private LinkViewListener listener;

    private LinkStyle linkStyle;
    private View maskView, placeholderView;

    /**
     * Set by pause and cleared only by hide; while true the Handler drops every message and the
     * text reader abandons its read.
     */
    private boolean paused;
    private boolean isGif;
    /**
     * Set by loadMedia once a decrypted cache file exists; showEmbedIfNeeded checks it to avoid
     * decoding again.
     */
    private boolean fileExists;

    /**
     * Remaining mask toggles, set by startBlink and counted down by message 0.
     */
    private int blinkCount;
    /**
     * Created on the constructing thread, so handleMessage runs there; worker threads post to it
     * so they never touch views directly.
     */
    private Handler handler = new Handler(new HandlerCallback());

    //问答题view
    private QuestionBlank questionBlankView;

    @Override
    public void play() {
        // Removes only pending blink toggles (what 0) and clears the highlight; image, text and
        // video messages still go through.
        handler.removeMessages(0);
        hideMask();
    }

    private void hideMask() {
        maskView.setAlpha(0);
    }

    private void showMask() {
        maskView.setAlpha(1);
    }

    @Override
    public void pause() {
        // Unlike play, this drops every pending message, so a decode or text read that finishes
        // later shows nothing until hide clears the flag.
        paused = true;
        handler.removeCallbacksAndMessages(null);
        if (null != videoView) videoView.recycle();
    }

    @Override
    public void stop() {
        // An inline video is paused directly; for resourceId 4 the video plays in a separate
        // screen, so a broadcast carrying pageId asks that screen to pause.
        if (videoView != null) {
            videoView.pause();
        } else if (controller != null && controller.resourceId == 4) {
            BroadcastSender.sendBroadcast(new Intent("pdf_fullscreen_video_pause").putExtra("KEY_LINK_ID", controller.pageId));
        }
    }

    @Override
    public void reset() {
        if (null != videoView) videoView.suspendVideo();
    }

    @Override
    public void clear() {
        if (null != videoView) videoView.resumeVideo();
    }

    @Override
    public void refresh() {
        // Same split as stop: an inline video stops itself, and a full-screen video for resourceId
        // 4 receives a stop broadcast keyed by pageId.
        if (videoView != null) {
            videoView.stopWhenHidden();
        }
        else if (controller != null && controller.resourceId == 4) {
            BroadcastSender.sendBroadcast(new Intent("pdf_fullscreen_video_stop").putExtra("KEY_LINK_ID", controller.pageId));

        }
    }

    @Override
    public void recycle() {
        if (null != questionBlankView) {
            // The Boolean is null when answerShownMap has no entry for this mediaId; it is passed
            // on unchanged.
            Boolean isShowAnswer = pageData.answerShownMap.get(controller.mediaId);
            questionBlankView.updateAnswerVisibility(isShowAnswer, controller.questionInfo);
        }
    }

    /**
     * Reads duration as an icon index: 1–4 select a1–a4, 5–8 select b1–b4, 9–12 select c1–c4, and
     * any other value leaves the image unchanged.
     */
    private void setIconResource() {
        if (1 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_a1);

        } else if (2 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_a2);

        } else if (3 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_a3);

        } else if (4 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_a4);

        } else if (5 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_b1);

        } else if (6 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_b2);

        } else if (7 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_b3);

        } else if (8 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_b4);

        } else if (9 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_c1);

        } else if (10 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_c2);

        } else if (11 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_c3);

        } else if (12 == controller.duration) {
            imageView.setImageResource(R.mipmap.viewer_link_ic_c4);
        }
    }

    /**
     * The style falls back to controller.cacheManager only while linkStyle is null, so the first
     * non-null style stays for later calls.
     */
    private void updateStyleView() {
        if (null == linkStyle) {
            linkStyle = controller.cacheManager;
        }

        if (linkStyle != null) {
            // Show mode 1 makes the mask visible and opaque and paints it; any other mode just
            // sets its alpha to 0.
            if (linkStyle.getShowMode() == 1) {
                maskView.setVisibility(VISIBLE);
                showMask();
                applyStyle(linkStyle, maskView);
            } else {
                hideMask();
            }
        }
    }

    /**
     * Colors come without a leading '#', and alphas are percentages scaled to 0–255; for example,
     * a stroke alpha of 50 gives (int)(0.5 * 255) = 127.
     */
    private void applyStyle(LinkStyle linkStyle, View view) {
        if (null != linkStyle && null != view) {
            if (linkStyle.getShowMode() == 1) {
                view.setVisibility(VISIBLE);

                //stroke
                int stdColor = Color.parseColor("#" + linkStyle.getStrokeColor());
                int stdR = Color.red(stdColor);
                int stdG = Color.green(stdColor);
                int stdB = Color.blue(stdColor);
                int stdA = (int) (linkStyle.getStrokeAlpha() / 100f * 255);
                stdColor = Color.argb(stdA, stdR, stdG, stdB);

                //fill
                int fillColor = Color.parseColor("#" + linkStyle.getFillColor());
                int fillR = Color.red(fillColor);
                int fillG = Color.green(fillColor);
                int fillB = Color.blue(fillColor);
                int fillA = (int) (linkStyle.getFillAlpha() / 100f * 255);
                fillColor = Color.argb(fillA, fillR, fillG, fillB);


                // Reuses this view's own background when it is set, expects it to be a
                // GradientDrawable, and installs that same drawable on the given view with a
                // 1-pixel stroke.
                GradientDrawable gradientDrawable = (GradientDrawable) getBackground();

                if (null == gradientDrawable) {
                    gradientDrawable = new GradientDrawable();
                }
                gradientDrawable.setColor(fillColor);
                gradientDrawable.setStroke(1, stdColor);
                view.setBackground(gradientDrawable);
            }
        }
    }

    @Override
    public void setup() {
        // Reapplies the style for media types 1, 2 and 4, and restarts blinking only when the
        // style is in show mode 1.
        if (controller.mediaType == 1 || controller.mediaType == 4 || controller.mediaType == 2) {
            updateStyleView();

            if (null != linkStyle && linkStyle.getShowMode() == 1) {
                startBlink();
            }
        }
    }

    /**
     * Forwards the page's current zoom and pan so the question blank can place itself; this does
     * nothing for other link types.
     */
    public void updateQuestionBlank(float scale, float transX, float transY, int imageW, int imageH) {
        if (null != questionBlankView) {
            questionBlankView.updateTransform(scale, transX, transY, imageW, imageH);
        }
    }

    @Override
    public void updatePosition(int placeIndex, int mediaId) {
        // Responds only when the media id matches and the title equals placeIndex written in
        // decimal; for example, placeIndex 3 matches title "3".
        if (controller.mediaId == mediaId && controller.title.equals(String.valueOf(placeIndex))) {

            // Type 3 reloads the inline video's first frame; type 4 decodes the embedded image
            // again if it is still missing.
            if (controller.mediaType == 3) {
                if (null != videoView) {
                    videoView.reloadFirstImage();
                }
            } else if (controller.mediaType == 4) {
                showEmbedIfNeeded();
            }
        }
    }

    @Override
    public void scrollToPosition(int scrollX, int scrollY, boolean isSmoothScroll) {
        if (videoView != null) {
            videoView.attachVideoView(scrollX, scrollY, isSmoothScroll);
        }
    }

    class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false lets Handler also call its own handleMessage, which is empty for a
            // plain Handler.
            if (!paused) {
                switch (msg.what) {
                    case 0:
                        // blink the mask until the remaining toggles run out
                        if (maskView.getAlpha() == 1) {
                            hideMask();
                        } else {
                            showMask();
                        }
                        blinkCount--;
                        if (blinkCount > 0) {
                            handler.sendEmptyMessageDelayed(0, PdfTiming.ANIMATION_INTERVAL);
                        } else {
                            hideMask();
                        }
                        break;
                    case 3:
                        // Runs after loadMedia has decoded the image on a worker thread; true
                        // selects the decoded bitmap over a built-in icon.
                        showImage(true);
                        break;
                    case 2:
                        if(embedTextView != null) {
                            // embedText was written by the addTextLink reader thread before it
                            // sent this message.
                            embedTextView.setText(embedText);
                        }
                        break;
                    case 4:
                        // fileName and cachedPath were set by downloadFile before it sent this
                        // message.
                        startVideoActivity();
                        break;
                }
            }
            return false;
        }
    }

    @Override
    public void setDraggingStatus(boolean isDrag) {
        if (videoView!=null) {
            videoView.setDraggingStatus(isDrag);
        }
    }

    private void showEmbedIfNeeded() {
        // 文件不存在且没有内置图标时才重新解码
        if (!fileExists && controller.duration == 0) {
            getEmbedImageAndShow();
        }
    }

    /**
     * BookActivity must implement this, because bindData assigns the activity as the listener;
     * this class calls onLinkRemoved, onLinkAttached and onSelectChanged.
     */
    public interface LinkViewListener {
        void onLinkLoaded(MediaItem controller);

        void onLinkAttached(PdfLinkView l, MediaItem item);

        void onSelectChanged(boolean select);

        void onLinkFinished(MediaItem controller);

        void onLinkRemoved(MediaItem controller);

        // The inline video of the link goes full screen, is started from its middle button, or
        // plays.
        void onVideoZoom(MediaItem controller);

        void onVideoCenterPlay(MediaItem controller);

        void onVideoPlay(MediaItem controller);
    }

    public PdfLinkView(Context context) {
        super(context);
        // The view listens for its own clicks, and onClick ignores them while the page disables
        // link clicks.
        setOnClickListener(this);
    }

    public void bind(MediaItem item, BookActivity activity, BookState pageData, boolean isDoublePage, ViewGroup container) {
        // Order matters. show reads the state bindData stores, and setupByLinkType needs the sizes
        // show computes, which the question blank and the image decoder use. If the SD card is not
        // mounted, the error is printed and the link keeps only the views added before the throw.
        bindData(item, activity, pageData, isDoublePage);
        show();
        try {
            setupByLinkType();
        } catch (SdCardNotMountedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlaying(boolean isPlaying) {
        // For question blanks, the playing state becomes the selection state; other link types
        // ignore it.
        if (null != questionBlankView) {
            questionBlankView.setSelectStatus(isPlaying);
        }
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Uses the same landscape fixed-scale rule as show. Edges are excluded: with a screen left
        // of 100, width 50 and scale 2, the right edge is 200, so x 150 hits and x 200 misses.
        float scale = pageData.zoomScale;
        if (activity.isLandscape && pageData.fixedScale) {
            scale = 1;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float left = location[0];
        float right = left + getWidth() * scale;
        float top = location[1];
        float bottom = top + getHeight() * scale;
        boolean isContain = x > left && x < right && y > top && y < bottom;
        return isContain;
    }

    @Override
    public void bindData(MediaItem item, BookActivity activity, BookState pageData, boolean isDoublePage) {
        this.activity = activity;
        this.pageData = pageData;
        this.controller = item;
        this.doublePage = isDoublePage;
        // The activity doubles as the listener, so callbacks go straight to the host screen.
        this.listener = activity;
    }

    @Override
    public void show() {
        //缩放比例
        float scale = pageData.zoomScale;
        if (activity.isLandscape && pageData.fixedScale) {
            scale = 1;
        }

        pageY = pageData.pageTop;
        pageHeight = pageData.pageHeight;
        // A landscape book with two pages per spread splits the page width in half. For example,
        // with pageLeft 0, width 2000, doublePage set and x 0.25, pageX is 1000 and viewLeft is
        // 1000 + 0.25 * 1000 = 1250.
        if (activity.isLandscape && !activity.isSinglePageBook) {
            pageWidth = pageData.pageWidth / 2f;
            if (doublePage) {
                pageX = pageData.pageLeft + pageWidth;
                viewLeft = pageX + controller.x * pageWidth;
            } else {
                pageX = pageData.pageLeft;
                viewLeft = pageX + controller.x * pageWidth;
            }
        } else {
            pageX = pageData.pageLeft;
            pageWidth = pageData.pageWidth;
            viewLeft = pageX + controller.x * pageWidth;
        }

        viewTop = pageY + controller.y * pageHeight;

        // Width and height are fractions of the page or half-page and of the page height, before
        // zoom.
        viewWidth = controller.width * pageWidth;
        viewHeight = controller.height * pageHeight;

        float layoutPaddingLeft = pageData.pageLeft * (scale - 1);
        float layoutPaddingTop = pageData.pageTop * (scale - 1);

        // Maps page coordinates into the zoomed layout, measured from the page origin. For
        // example, with pageLeft 100, scale 2 and viewLeft 300, the padding is 100 * (2 - 1) =
        // 100 and the result is 300 * 2 - 100 = 500. That equals 100 + (300 - 100) * 2, so the
        // page origin stays fixed while everything else scales around it.
        int left = (int) (viewLeft * scale - layoutPaddingLeft);
        int top = (int) (viewTop * scale - layoutPaddingTop);
        int width = (int) (viewWidth * scale);
        int height = (int) (viewHeight * scale);

        // Requires the view to be attached already with MarginLayoutParams, because the position
        // is stored as top and left margins.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, 0, 0);

        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        // Only clears paused, so the Handler processes messages again; visibility does not change
        // here.
        paused = false;
    }

    private void setupByLinkType() throws SdCardNotMountedException {

        // The mask and the placeholder are added first, so every content view added later draws
        // above them.
        addMaskView();
        addPlaceholderView();

        // Types 1 and 2 get only the styled mask, 3 an inline video, 4 the mask plus an image, 5 a
        // text block and 7 a question blank. Type 6 and any other value keep just the mask and the
        // placeholder.
        if (controller.mediaType == 1 || controller.mediaType == 2) {
            updateStyleView();
        }

        else if (controller.mediaType == 3) {
            addFullscreenVideo();
        }

        else if (controller.mediaType == 4) {
            updateStyleView();
            showEmbedOrImage();
        }

        else if (controller.mediaType == 5) {
            addTextLink();
        }

        else if (controller.mediaType == 6) {

        }

        else if (controller.mediaType == 7) {
            addQuestionBlank();
        }
    }

    private void addQuestionBlank() {
        // setClipChildren(false) lets the question view draw outside this link's bounds.
        setId(View.generateViewId());
        setClipChildren(false);
        // The view is inflated without attaching, so it gets layout params from this parent; those
        // params are then widened to fill the link.
        questionBlankView = (QuestionBlank) LayoutInflater.from(getContext()).inflate(R.layout.view_question_blank, this, false);
        ViewGroup.LayoutParams layoutParams = questionBlankView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Uses viewWidth, viewHeight, viewTop and viewLeft, so show must have run first.
        questionBlankView.initQuestion(pageData.questionBankData, (int) viewWidth, (int) viewHeight, viewTop, viewLeft, controller.questionInfo);
        Boolean isShowAnswer = pageData.answerShownMap.get(controller.mediaId);
        questionBlankView.updateAnswerVisibility(isShowAnswer,controller.questionInfo);
        addView(questionBlankView);
    }

    private void addMaskView() {
        // Stays invisible until updateStyleView shows it for show mode 1; blinking then changes
        // only its alpha.
        maskView = new View(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(params);
        maskView.setVisibility(INVISIBLE);
        addView(maskView);
    }

    private void addPlaceholderView() {
        // A full-size, invisible child that is added beneath all content views.
        placeholderView = new View(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        placeholderView.setLayoutParams(params);
        placeholderView.setVisibility(INVISIBLE);
        addView(placeholderView);
    }

    private void addFullscreenVideo() {
        // Adds an inline SmallVideoView that fills and centers in the link, and passes it the
        // orientation and single-page flags.
        videoView = new SmallVideoView(activity);
        addView(videoView);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(videoParams);

        videoView.setup(activity, pageData, controller, activity.isLandscape, activity.isSinglePageBook);
    }

    public void onLinkClick(View v) {
        if (controller.mediaType == 7) {
            // A question link posts a QuestionSelectEvent carrying this view and marks itself
            // selected; it does not notify the listener.
            org.greenrobot.eventbus.EventBus.getDefault().post(new QuestionSelectEvent(controller.questionInfo,this));
            setSelected(true);
        } else if (listener != null) {
            // The listener is told to remove this link first, then to attach this view.
            listener.onLinkRemoved(controller);
            listener.onLinkAttached(this, controller);
        }
    }

    private void loadMedia(String url) {
        // The class-wide lock lets only one loadMedia call decrypt and decode at a time across all
        // link views.
        synchronized (PdfLinkView.class) {
            String uri = FileUtil.decryptToCache(pageData.bookId, controller.url, url);

            // A null path from decryptToCache sends no message, so nothing is shown.
            if (null != uri) {
                fileExists = new File(uri).exists();
                String mimeType = FileUtil.getImageMimeType(uri);
                // The MIME type selects the decoder: a GIF becomes a Movie, and anything else
                // becomes a bitmap sampled down to the page size.
                if ("image/gif".equals(mimeType)) {
                    isGif = true;
                    movie = Movie.decodeFile(uri);
                } else {
                    isGif = false;
                    bitmap = ImageUtils.decodeSampledBitmap(uri, (int) pageWidth, (int) pageHeight);
                }

                // The result goes to the UI thread through message 3, because views may only be
                // changed there.
                handler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Creates the GIF view or the image view once and reuses it on later calls; a null bitmap
     * leaves the image view's previous content in place.
     */
    private void showImage(final boolean reuseFlag) {
        // 是否是gif
        if (isGif) {
            if (null == gifView) {
                gifView = new GifMovieView(activity);
                addView(gifView);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                gifView.setLayoutParams(params);
            }

            if (null != movie) gifView.setMovie(movie);
        } else {
            if (null == imageView) {
                imageView = new ImageView(activity);
                addView(imageView);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            if (reuseFlag) {
                if (null != bitmap) imageView.setImageBitmap(bitmap);
            } else {
                // A false flag shows the built-in icon that setIconResource picks from duration.
                setIconResource();
            }
        }
    }

    private void getEmbedImageAndShow() {
        // Runs the decode on a new thread. DemoTool.socialEIrelia builds the cache file name from
        // a fixed int array, and addTextLink uses the same array. Errors are only logged, so no
        // image appears.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    int[] data = new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34,
                            12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34};
                    String fileName = DemoTool.socialEIrelia(data);
                    loadMedia(fileName);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        };
        thread.start();
    }

    private void showEmbedOrImage() {
        // A duration of 0 means no built-in icon, so the embedded file is decoded; any other value
        // shows an icon right away.
        if (controller.duration == 0) {
            getEmbedImageAndShow();
        } else {
            showImage(false);
        }
    }

    private void addTextLink() {
        // The inflated layout is attached only after the reader thread starts, and its text
        // arrives later through message 2.
        View view = LayoutInflater.from(activity).inflate(R.layout.viewer_layout_link_text_view, this, false);
        embedTextView = (TextView) view.findViewById(R.id.tv_embed_view);
        embedTextView.setTextColor(Color.parseColor("#000000"));
        embedTextView.setTextSize(12);

        Thread thread = new Thread() {
            @Override
            public void run() {
                BufferedReader in = null;
                try {
                    embedText = "";

                    int[] data = new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34,
                            12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34};
                    String fileName = DemoTool.socialEIrelia(data);

                    String uri = FileUtil.decryptToCache(pageData.bookId, controller.url, fileName);

                    if (uri == null) {
                        embedText = "";
                    } else {
                        in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(uri))));
                        String tempString = null;
                        while ((tempString = in.readLine()) != null) {
                            // A newline follows every line, so the lines "a" and "b" become
                            // "a\nb\n".
                            embedText += tempString + "\n";

                            // paused while reading: drop the text and skip the update
                            if (paused) {
                                // The reader is closed here and again in finally; closing an
                                // already closed reader has no effect.
                                in.close();
                                embedText = "";
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);

                    // Any read or decrypt error replaces the text with the app's sts_10005 string,
                    // and the message is still sent.
                    embedText = VVPApplication.instance.getString(R.string.sts_10005);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                handler.sendEmptyMessage(2);
            }
        };
        thread.start();

        addView(view);
    }

    private void startVideoActivity() {
        // The activity receives a shared FullScreenVideoView before the video screen starts.
        FullScreenVideoView layout = new FullScreenVideoView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(layoutParams);
        activity.setSharedVideoView(layout);

        Intent intent = new Intent(activity, PDFVideoActivity.class);

        // A subtitle is flagged as 1 only when controller.text is not empty.
        int hasSubtitle = TextUtils.isEmpty(controller.text) ? 0 : 1;
        int mediaId = 0;

        try {
            // A path that is not a number is printed and mediaId stays 0.
            mediaId = TextUtils.isEmpty(controller.path) ? 0 : Integer.parseInt(controller.path);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The poster name swaps the last extension for .jpg, so "v/clip.mp4" becomes "v/clip.jpg".
        // A fileName without a '.' makes lastIndexOf return -1, and substring then throws.
        String picture = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
        String localPath = "";
        String imageUrl = VVPApplication.instance.appConfig.mediaBaseUrl + "/" + picture;

        localPath = FileCacheUtil.getHashedBookFile(pageData.bookId, picture).getAbsolutePath();

        intent.putExtra("KEY_HAS_SUBTITLE", hasSubtitle);
        intent.putExtra("KEY_SUBTITLE_URL", controller.text);
        intent.putExtra("KEY_FILE_STATUS", controller.level);
        intent.putExtra("KEY_BOOK_ID", pageData.bookId);
        intent.putExtra("KEY_PLAY_STATE", 1);
        intent.putExtra("KEY_CURRENT_MEDIA_POSITION", 0);
        intent.putExtra("KEY_OFFLINE_READ", pageData.offlineRead);
        intent.putExtra("KEY_MEDIA_ID", mediaId);
        intent.putExtra("KEY_LINK_ID", controller.pageId);
        intent.putExtra("KEY_IMAGE_URL", imageUrl);
        intent.putExtra("KEY_IMAGE_LOCAL_PATH", localPath);
        intent.putExtra("KEY_PDF_VIDEO_ZOOM", false);
        intent.putExtra("KEY_VIDEO_LOCAL_PATH", controller.fileName);
        // cachedPath is the remote video URL built by downloadFile.
        intent.putExtra("KEY_VIDEO_NTE_PATH", cachedPath);
        intent.putExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", false);

        activity.startActivity(intent);
    }

    public void openFullscreen() {
        // resourceId 4 looks up the URL in the background and opens the video screen through
        // message 4. Resources 5 and 6 open a fragment only if controller.fileName exists, and
        // otherwise report onSelectChanged(true).
        if (controller.resourceId == 4) {
            int mediaId = 0;
            try {
                mediaId = TextUtils.isEmpty(controller.path) ? 0 : Integer.parseInt(controller.path);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            downloadFile(mediaId);

        } else  if (controller.resourceId == 5) {
            boolean exists = new File(controller.fileName).exists();
            if (!exists) {
                if (listener != null) {
                    listener.onSelectChanged(true);
                }
                return;
            }
            fullScreenFragment = FullscreenImageFragment.newInstance(controller.fileName, pageWidth, pageHeight);
        } else if (controller.resourceId == 6) {
            boolean exists = new File(controller.fileName).exists();
            if (!exists) {
                if (listener != null) {
                    listener.onSelectChanged(true);
                }
                return;
            }
            fullScreenFragment = FullscreenTextFragment.newInstance(controller.fileName);
        }

        // fullScreenFragment is a field, so it keeps the fragment from an earlier call when the
        // current branch does not assign one.
        if (fullScreenFragment != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            // Added to the back stack, so Back removes the full-screen fragment.
            transaction.addToBackStack(null);
            transaction.add(R.id.container_fullscreen_link, fullScreenFragment).commit();
        }
    }

    /**
     * Written on an executor thread by downloadFile and read on the UI thread by
     * startVideoActivity after message 4.
     */
    private String fileName;
    private String cachedPath;

    private void downloadFile(int mediaId) {

        // Runs the database lookup on the application executor. Every openDatabase is paired with
        // closeDatabase in the innermost finally.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection2 db = DbConnectionManager2.getInstance().openDatabase();
                try {
                    fileName = BookDao2.getInstance().getMediaUrl(db, pageData.bookId, mediaId);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs in finally, so the video screen is started even when the database
                        // lookup throws, as long as fileName holds an earlier value.
                        cachedPath = VVPApplication.instance.appConfig.mediaBaseUrl + "/" + fileName;
                        // A null fileName still builds a path ending in "/null", but no message is
                        // sent.
                        if (fileName != null) handler.sendMessage(handler.obtainMessage(4));
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    public void startBlink() {
        // Pending toggles are removed first, so repeated calls never run two blink chains at once.
        handler.removeMessages(0);

        if (null != linkStyle && linkStyle.getBlinkCount() >= 1) {
            // Each blink needs a hide and a show, and the last show is skipped, so N blinks give
            // 2N - 1 toggles; for example, 3 gives 5. A count below 1 or no style means no
            // blinking.
            blinkCount = 2 * linkStyle.getBlinkCount() - 1;
            handler.sendEmptyMessageDelayed(0, PdfTiming.ANIMATION_INTERVAL);
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the page state disables links.
        if (!pageData.linkClickDisabled) {
            onLinkClick(v);
        }
    }
}
