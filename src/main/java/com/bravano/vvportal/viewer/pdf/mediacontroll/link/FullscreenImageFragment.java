/*
 * Shows one book image full screen over the viewer and removes itself when the image area is
 * tapped. newInstance packs the image path and page size into the arguments, onCreate unpacks
 * them, and onCreateView inflates the layout, binds the close tap and starts loading. A background
 * thread decrypts the file into a cache, picks GIF or still-image decoding by MIME type, stores
 * the result in fields and posts an empty message. handleMessage then runs on the main thread,
 * builds the matching view once and shows the result unless onDetach has already set isDetached.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;

public class FullscreenImageFragment extends BaseFragment implements Handler.Callback {
    private BookActivity bookActivity;
    private Handler handler;
    private String imagePath;
    /**
     * Target decode size for still images; the int casts in loadImage truncate it, so 1023.9
     * becomes 1023.
     */
    private float pageW;
    private float pageH;
    private Bitmap bitmap;
    /**
     * Written by the loader thread before it posts its message; handleMessage reads it to choose
     * between movie and bitmap.
     */
    private boolean isGif;
    private Movie movie;
    private boolean isDetached;
    private RelativeLayout imageContainer;
    private GifMovieView gifView;
    private ImageView imageView;

    /**
     * The values go into the arguments bundle so the framework can hand them back to onCreate when
     * it re-creates the fragment.
     */
    public static FullscreenImageFragment newInstance(String imagePath, float pageW, float pageH) {
        FullscreenImageFragment fragment = new FullscreenImageFragment();

        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putFloat("pageW", pageW);
        args.putFloat("pageH", pageH);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        // Fails with a ClassCastException if the host activity is not a BookActivity.
        bookActivity = (BookActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, imagePath stays null and both sizes stay 0.
        if (args != null) {
            imagePath = args.getString("imagePath");
            pageW = args.getFloat("pageW");
            pageH = args.getFloat("pageH");
        }
        // Created in onCreate, so it uses the main thread's looper, and handleMessage runs where
        // views may be touched.
        handler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_layout_fullscreen_image, container, false);
        // Reset on each new view, because a fragment that is attached again would still hold the
        // true left by the earlier onDetach.
        isDetached = false;
        // findViews must run before the next two calls: both the close listener and the later
        // handleMessage use imageContainer.
        findViews(v);
        bindCloseClick();
        loadImage();
        return v;
    }

    private void bindCloseClick() {
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere in the container closes the viewer; removing the fragment leads
                // on to onDetach and onDestroy.
                bookActivity.getFragmentManager().beginTransaction().remove(FullscreenImageFragment.this).commit();
            }
        });
    }

    private void findViews(View v) {
        imageContainer = (RelativeLayout) v.findViewById(R.id.rl_fullscreen_image_view);
    }

    private void loadImage() {
        bookActivity.hideViewerMenu();
        new Thread() {
            @Override
            public void run() {
                try {
                    String pwd = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0} /* placeholder */);
                    // The file is decrypted into the cache with the key built above; an empty or
                    // null name posts no message, so the container stays blank.
                    String fileName = FileUtil.decryptToCache(bookActivity.bookState.bookId, imagePath, pwd);
                    if (!TextUtils.isEmpty(fileName)) {
                        String mimeType = FileUtil.getImageMimeType(fileName);
                        // Only an exact "image/gif" takes the animated path; every other type is
                        // decoded as a sampled bitmap.
                        if ("image/gif".equals(mimeType)) {
                            isGif = true;
                            movie = Movie.decodeFile(fileName);
                        } else {
                            isGif = false;
                            bitmap = ImageUtils.decodeSampledBitmap(fileName, (int) pageW, (int) pageH);
                        }
                        // The message code is not read; any message means "result ready".
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false in both cases lets the handler continue with its own handling.
        if (isDetached) return false;
        if (isGif) {
            // The view is created once and reused, so a second message does not stack views.
            if (gifView == null) {
                gifView = new GifMovieView(bookActivity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                gifView.setLayoutParams(lp);
                imageContainer.addView(gifView);
            }
            // If decoding fails, movie is null and the GIF view is added but left empty.
            if (movie != null) {
                gifView.setMovie(movie);
            }
        } else {
            if (imageView == null) {
                imageView = new ImageView(bookActivity);
                imageContainer.addView(imageView);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(lp);
                // FIT_CENTER keeps the aspect ratio and centres the bitmap within the full-size
                // view.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
    }

    @Override
    public void onDestroy() {
        // Drops a pending result message so it is not delivered after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
