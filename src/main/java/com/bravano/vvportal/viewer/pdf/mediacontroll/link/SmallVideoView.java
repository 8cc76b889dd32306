/*
 * Embeds a small video player in a book page: a poster image, a centre play button and a bottom
 * bar with play/pause and zoom, laid over a FullScreenVideoView. The constructor only stores the
 * activity, and setup must be called next: it resolves the media id and local path from the
 * MediaItem, builds the views and starts a database lookup that derives the poster and remote URLs
 * and posts back the decoded poster. Work is passed back through the handler by code: 2 prepares
 * remote playback, 3 hides the bottom bar, 4 shows the poster and 5 opens the fullscreen player.
 * For fullscreen, the video view is handed to the activity with setSharedVideoView, and
 * attachVideoView later takes it back.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util.RecycleUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;

public class SmallVideoView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Handler.Callback, View.OnClickListener, FullScreenVideoView.FSVVGestureListener {
    private BookActivity bookActivity;

    private PdfLinkView.LinkViewListener linkEventListener;

    /**
     * Whether the user wants playback. fetchVideoUrl only posts while this is true, and onPrepared
     * starts or pauses the player according to it.
     */
    private boolean playing;

    private Handler handler;
    private Context context;

    private LayoutInflater layoutInflater;
    public RelativeLayout container;

    private FullScreenVideoView videoView;

    private ImageView firstImageView;
    private ImageView centerPlayView;
    private ImageView zoomButton;
    private ImageView playPauseButton;

    private RelativeLayout bottomBar;
    private MediaItem mediaItem;
    private BookState pageItem;

    private String localImagePath;
    private String remoteVideoPath;
    private String localVideoPath;
    private String imageUrl;
    private int mediaId;

    private boolean isHalfPage;
    private boolean isCoverPage;
    private boolean localImageExists;

    /**
     * Resume point. Only positive positions read from the player overwrite it; onCompletion resets
     * it to 0.
     */
    public int playPosition;

    public SmallVideoView(BookActivity bookActivity) {
        super(bookActivity, null);
        this.bookActivity = bookActivity;
        // This compiles only because BookActivity implements PdfLinkView.LinkViewListener, so the
        // activity receives play and zoom events.
        setLinkEventListener(bookActivity);
    }

    public void setup(Context context, BookState pageItem, MediaItem mediaItem, boolean isHalfPage, boolean isCoverPage) {
        this.context = context;

        this.mediaItem = mediaItem;

        try {
            // Media type 3 takes its id from title and its local path from url; other types use
            // path and fileName. For example, title "42" gives id 42, empty gives 0, and "abc"
            // throws, giving 0 and leaving localVideoPath unassigned because the parse runs first.
            if (this.mediaItem.mediaType == 3) {
                mediaId = TextUtils.isEmpty(this.mediaItem.title) ? 0 : Integer.parseInt(this.mediaItem.title);
                localVideoPath = this.mediaItem.url;
            } else {
                mediaId = TextUtils.isEmpty(this.mediaItem.path) ? 0 : Integer.parseInt(this.mediaItem.path);
                localVideoPath = this.mediaItem.fileName;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            mediaId = 0;
        }

        this.isHalfPage = isHalfPage;
        this.isCoverPage = isCoverPage;

        this.pageItem = pageItem;

        // The handler is bound to the looper of the thread that calls setup, and the message
        // handling touches views, so setup belongs on the main thread.
        handler = new Handler(this);
        getViews();
        layoutViews();

        getFirstImageUrlAndShow();
    }

    private void getViews() {
        layoutInflater = LayoutInflater.from(context);
        // The layout is inflated without a parent; it is attached at the end of layoutViews.
        container = (RelativeLayout) layoutInflater.inflate(R.layout.viewer_layout_small_video, null);

        getVideoView();

        firstImageView = container.findViewById(R.id.iv_video_first_image);
        centerPlayView = container.findViewById(R.id.vi_video_center_play);
        zoomButton = container.findViewById(R.id.iv_video_zoom_button);
        bottomBar = container.findViewById(R.id.ll_video_bottom_bar);
        playPauseButton = container.findViewById(R.id.iv_video_play_pause_button);
    }

    private void getVideoView() {
        videoView = new FullScreenVideoView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        videoView.setLayoutParams(lp);

        // Index 0 places the video beneath the poster, play button and bottom bar.
        container.addView(videoView, 0);
    }

    private void layoutViews() {
        Resources resources = context.getResources();
        container.setBackgroundColor(resources.getColor(R.color.viewer_video_background));

        setVideoListeners();

        centerPlayView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        zoomButton.setVisibility(VISIBLE);
        zoomButton.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        container.setOnClickListener(this);

        bottomBar.setVisibility(INVISIBLE);

        addView(container);
    }

    /**
     * Shared by the two background lookups; getFirstImageUrlAndShow skips its query when a name
     * has already been resolved.
     */
    private String videoFileName;

    /**
     * messageWhat is 2 from play and 5 from openFullscreen. The database is closed in finally even
     * when the lookup throws. The message is posted only while playing is true, so a zoom
     * requested while stopped resolves the paths but opens nothing.
     */
    private void fetchVideoUrl(final int messageWhat) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection2 c = DbConnectionManager2.getInstance().openDatabase();
                try {
                    videoFileName = BookDao2.getInstance().getMediaUrl(c, pageItem.bookId, mediaId);
                    if (!TextUtils.isEmpty(videoFileName)) {
                        buildFilePaths();
                        if (playing)
                            handler.sendMessage(handler.obtainMessage(messageWhat));
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    private void buildFilePaths() {
        // "clip.mp4" becomes "clip.jpg", and "a.b.mp4" becomes "a.b.jpg". A name with no dot makes
        // lastIndexOf return -1, substring throws, and the caller's catch logs it.
        String imageName = videoFileName.substring(0, videoFileName.lastIndexOf(".")) + ".jpg";
        localImagePath = FileCacheUtil.getHashedBookFile(pageItem.bookId, imageName).getAbsolutePath();
        imageUrl = VVPApplication.instance.appConfig.mediaBaseUrl + "/" + imageName;
        remoteVideoPath = VVPApplication.instance.appConfig.mediaBaseUrl + "/" + videoFileName;
    }

    private void setFirstImage(Bitmap bitmap) {
        firstImageView.setImageBitmap(bitmap);
    }

    /**
     * videoUrl holds the last source that was set, and resumeVideo requires it. videoSourceSet
     * lets prepareVideo just seek and start, and stopVideo clears it. prepared is set by
     * onPrepared and is not reset in this class.
     */
    private String videoUrl;
    private boolean videoSourceSet;
    private boolean prepared;

    /**
     * If the URL is empty or a source is already set, prepareVideo only seeks to playPosition and
     * starts. Otherwise it sets the source, and playback begins in onPrepared. When a remote play
     * makes trySyncOnWifi(true) return true, it stops and returns before setting the source,
     * logging or changing the icon.
     */
    private void prepareVideo(String videoUrl, boolean remote) {
        if (videoView == null) return;
        if (TextUtils.isEmpty(videoUrl) || videoSourceSet) {
            videoView.seekTo(playPosition);
            videoView.start();
        } else {
            this.videoUrl = videoUrl;
            if (remote) {
                VVPApplication.instance.isNetworkVideoPlayed = true;
                if (ServerApi.trySyncOnWifi(true)) {
                    stopVideo();
                    return;
                }
                videoView.setVideoURI(Uri.parse(this.videoUrl));
            } else {
                videoView.setVideoPath(this.videoUrl);
            }
            videoSourceSet = true;
        }
        // The button shows the pause icon while playback is under way.
        setPlayIcon(false);

        // Logs one play event on every successful call, including a resume after a pause.
        StatisticsLogger.logMediaPlay(pageItem.bookId, pageItem.book.companyId, mediaItem.mediaId, pageItem.currentPage, mediaId, 1);
    }

    private void setPlayIcon(boolean play) {
        if (play) playPauseButton.setImageResource(R.mipmap.viewer_btn_video_play);
        else playPauseButton.setImageResource(R.mipmap.viewer_btn_video_pause);
    }

    /**
     * True from openPdfVideoActivity until attachVideoView, so stopWhenHidden does not stop a
     * video that is playing full screen.
     */
    private boolean pendingZoomReturn;

    private void getFirstImageUrlAndShow() {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection2 c = DbConnectionManager2.getInstance().openDatabase();
                try {
                    if (TextUtils.isEmpty(videoFileName))
                        videoFileName = BookDao2.getInstance().getMediaUrl(c, pageItem.bookId, mediaId);
                    if (!TextUtils.isEmpty(videoFileName)) {
                        buildFilePaths();

                        // Example: with pageWidth 800 on a half page that is not the cover,
                        // imageWidth becomes 400, and with mediaItem.width 0.5 the decode target
                        // is 200.
                        float imageWidth = pageItem.pageWidth;
                        float imageHeight = pageItem.pageHeight;

                        if (isHalfPage && !isCoverPage) {
                            imageWidth = pageItem.pageWidth / 2.0F;
                        }

                        // Recorded so reloadFirstImage retries only when the poster file was
                        // missing.
                        localImageExists = new File(localImagePath).exists();

                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(localImagePath, (int) (imageWidth * mediaItem.width), (int) (imageHeight * mediaItem.height));
                        // Code 4 carries the bitmap, which may be null; handleMessage then leaves
                        // the poster unchanged.
                        handler.sendMessage(handler.obtainMessage(4, bitmap));
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * If the remote path has not been built yet, the lookup runs first and the player opens
     * through code 5.
     */
    private void openFullscreen() {
        linkEventListener.onVideoZoom(mediaItem);
        if (TextUtils.isEmpty(remoteVideoPath)) {
            fetchVideoUrl(5);
        } else {
            openPdfVideoActivity();
        }
    }

    /**
     * While another screen holds the shared view, its player callbacks must not reach this
     * instance; attachVideoView registers them again.
     */
    private void removeVideoListeners() {
        if (videoView == null) return;
        videoView.setOnCompletionListener(null);
        videoView.setOnErrorListener(null);
        videoView.setOnPreparedListener(null);
        videoView.setFSVVGestureListener(null);
    }

    private void setVideoListeners() {
        if (videoView == null) return;
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setFSVVGestureListener(this);
    }

    /**
     * Clearing videoSourceSet makes the next play set the source again, and onPrepared then seeks
     * back to playPosition.
     */
    private void stopVideo() {
        bookActivity.setVideoPlayState(1);
        setPlayIcon(true);
        videoSourceSet = false;
        playing = false;
        if (videoView != null)
            videoView.stopPlayback();
    }

    /**
     * Showing the bar schedules code 3 to hide it after 3000 ms. Removing earlier code 3 messages
     * first means repeated taps restart the timer instead of stacking hides.
     */
    private void toggleControls() {
        if (bottomBar.getVisibility() == VISIBLE)
            bottomBar.setVisibility(INVISIBLE);
        else {
            bottomBar.setVisibility(VISIBLE);
            handler.removeMessages(3);
            handler.sendMessageDelayed(handler.obtainMessage(3), 3000);
        }
    }

    private void hideControls() {
        if (bottomBar.getVisibility() == VISIBLE) {
            bottomBar.setVisibility(INVISIBLE);
            handler.removeMessages(3);
        }
    }

    public void showControls() {
        if (bottomBar.getVisibility() == INVISIBLE) {
            bottomBar.setVisibility(VISIBLE);
            handler.removeMessages(3);
            handler.sendMessageDelayed(handler.obtainMessage(3), 3000);
        }
    }

    /**
     * Pending messages are removed first, so no delayed hide or poster update touches views after
     * the poster is released.
     */
    public void recycle() {
        handler.removeCallbacksAndMessages(null);
        RecycleUtil.recycleImageView(firstImageView);
    }

    // takes back the video view that the fullscreen player handed to the activity
    public void attachVideoView(int state, int playPosition, boolean showControls) {
        // If the activity has no shared view, nothing is restored, but pendingZoomReturn is still
        // cleared. state 1 means playing, matching the KEY_PLAY_STATE encoding, while
        // setVideoPlayState uses 2 for playing.
        videoView = bookActivity.getSharedVideoView();
        if (videoView != null) {
            playing = state == 1;
            if (playing) {
                bookActivity.setVideoPlayState(2);
            } else {
                bookActivity.setVideoPlayState(1);
            }

            // A paused video at position 0 keeps the poster and play button; any progress hides
            // them.
            if (playing || playPosition > 0) {
                firstImageView.setVisibility(INVISIBLE);
                centerPlayView.setVisibility(INVISIBLE);
            }

            this.playPosition = playPosition;

            container.addView(videoView, 0);
            setVideoListeners();

            if (showControls) showControls();
            else hideControls();
        }
        pendingZoomReturn = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes 2, 3 and 5 remove duplicates of their own code first, so a burst of identical
        // requests acts once.
        switch (msg.what) {
            case 2:
                handler.removeMessages(2);
                prepareVideo(remoteVideoPath, true);
                break;
            case 3:
                handler.removeMessages(3);
                // The bar may already be hidden by a tap, so it is hidden only if it is still
                // visible.
                if (bottomBar.getVisibility() == VISIBLE) {
                    toggleControls();
                }
                break;
            case 4:
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    setFirstImage(bitmap);
                }
                break;
            case 5:
                handler.removeMessages(5);
                openPdfVideoActivity();
                break;
            default:
                break;
        }
        return false;
    }

    public void openPdfVideoActivity() {
        if (videoView == null) return;
        // The position is read before the view is handed over; videoView becomes null after
        // startActivity, so the local play, pause and visibility methods do nothing until
        // attachVideoView.
        playPosition = videoView.getCurrentPosition();
        bookActivity.setSharedVideoView(videoView);
        container.removeView(videoView);
        removeVideoListeners();

        Intent in = new Intent(bookActivity, PDFVideoActivity.class);
        in.putExtra("KEY_HAS_SUBTITLE", TextUtils.isEmpty(mediaItem.text) ? 0 : 1);
        in.putExtra("KEY_SUBTITLE_URL", mediaItem.text);
        in.putExtra("KEY_FILE_STATUS", mediaItem.level);
        in.putExtra("KEY_BOOK_ID", pageItem.bookId);

        // 1 means playing and 2 means paused, which is the encoding attachVideoView expects back
        // in state.
        in.putExtra("KEY_PLAY_STATE", playing ? 1 : 2);
        in.putExtra("KEY_CURRENT_MEDIA_POSITION", playPosition);
        in.putExtra("KEY_OFFLINE_READ", pageItem.offlineRead);
        in.putExtra("KEY_MEDIA_ID", mediaId);
        in.putExtra("KEY_LINK_ID", mediaItem.pageId);
        in.putExtra("KEY_IMAGE_URL", imageUrl);
        in.putExtra("KEY_IMAGE_LOCAL_PATH", localImagePath);
        in.putExtra("KEY_VIDEO_LOCAL_PATH", localVideoPath);

        in.putExtra("KEY_PDF_VIDEO_ZOOM", true);
        in.putExtra("KEY_VIDEO_NTE_PATH", remoteVideoPath);
        in.putExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", videoSourceSet);

        bookActivity.startActivity(in);
        videoView = null;
        pendingZoomReturn = true;
    }

    @Override
    public void onSingleTap() {
        toggleControls();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vi_video_center_play:
                linkEventListener.onVideoCenterPlay(mediaItem);
                play();
                break;
            case R.id.iv_video_zoom_button:
                openFullscreen();
                break;
            case R.id.iv_video_play_pause_button:
                // The view is made visible first, because setDraggingStatus may have left it GONE.
                showVideoView();
                if (videoView != null) {
                    if (videoView.isPlaying())
                        pause();
                    else
                        play();
                }
                break;
            case R.id.rl_small_video_layout:
                toggleControls();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setPlayIcon(true);
        // playing and videoSourceSet stay as they are, so the next play seeks to 0 and starts
        // without setting the source again.
        playPosition = 0;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        stopVideo();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (videoView == null) return;
        prepared = true;
        setPlayIcon(!playing);
        if (playing) {
            firstImageView.setVisibility(INVISIBLE);
            centerPlayView.setVisibility(INVISIBLE);
            // Seeking before start resumes from the saved point, for example after stopVideo made
            // play set the source again.
            videoView.seekTo(playPosition);
            videoView.start();
        } else {
            videoView.pause();
        }
    }

    public void setLinkEventListener(PdfLinkView.LinkViewListener l) {
        linkEventListener = l;
    }

    public void play() {
        if (videoView == null) return;
        bookActivity.setVideoPlayState(2);
        linkEventListener.onVideoPlay(mediaItem);
        pageItem.currentMediaId = mediaItem.mediaId;
        videoView.setVisibility(VISIBLE);
        playing = true;
        // A local file wins. Otherwise a known remote path is played, and failing that the lookup
        // runs and delivers code 2.
        if (!FileUtil.isFileExists(localVideoPath)) {
            if (TextUtils.isEmpty(remoteVideoPath))
                fetchVideoUrl(2);
            else
                prepareVideo(remoteVideoPath, true);
        } else prepareVideo(localVideoPath, false);
    }

    public void pause() {
        if (videoView != null) {
            bookActivity.setVideoPlayState(1);
            playing = false;
            setPlayIcon(true);
            if (videoView.isPlaying()) {
                videoView.pause();
                int currentPosition = videoView.getCurrentPosition();
                // A 0 from the player does not wipe an earlier resume point.
                if (currentPosition > 0) {
                    playPosition = currentPosition;
                }
            }
        }
    }

    public void setDraggingStatus(boolean isDragging) {
        if (videoView == null) return;
        if (isDragging)
            videoView.setVisibility(GONE);
        else
            videoView.setVisibility(VISIBLE);
    }

    public void suspendVideo() {
        // The prepared guard keeps suspend away from a player that has never been prepared.
        if (null != videoView && prepared) {
            int position = videoView.getCurrentPosition();
            if (position > 0) {
                playPosition = position;
            }
            videoView.suspend();
        }
    }

    public void resumeVideo() {
        if (null != videoView && !TextUtils.isEmpty(videoUrl))
            videoView.resume();
    }

    public void reloadFirstImage() {
        if (!localImageExists)
            getFirstImageUrlAndShow();
    }

    public void stopWhenHidden() {
        // isNetworkVideoPlayed is set only by remote playback and is not cleared in this class.
        // pause saves the position, and stopVideo then drops the source.
        if (VVPApplication.instance.isNetworkVideoPlayed && !pendingZoomReturn) {
            pause();
            stopVideo();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (null != videoView) {
            videoView.setVisibility(visibility);
        }
        // Only GONE pauses playback; INVISIBLE hides the views and the video keeps running.
        if (GONE == visibility) {
            pause();
        }
    }

    public void showVideoView() {
        if (videoView != null)
            videoView.setVisibility(VISIBLE);
    }
}
