/*
 * Shows a track name, a next-track label and a fading cover image, all filled by callbacks from
 * the host MultimediaActivity. On attach it registers itself as the activity's ReaderCallback, and
 * on detach it unregisters. onCreateView restores the saved cover flag, binds views, builds the
 * fade animators and then asks the activity for track info and cover. The coverShown flag is the
 * one piece of shared state: it survives recreation, picks the starting fade and stops onReady and
 * onClose from replaying a fade already done.
 */
package com.bravano.vvportal.multimedia.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.callback.ReaderCallback;

public class MultimediaFragment extends BaseFragment implements ReaderCallback {
    /**
     * Bundle key that carries coverShown across recreation.
     */
    private static final String KEY_COVER_IS_SHOW = "com.bravano.vvportal.viewer.fragment:key.cover.is.show";
    private MultimediaActivity activity;
    private TextView trackNameView;
    private TextView nextTrackView;
    private ImageView coverView;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    /**
     * True after a fade-in was last started, false after a fade-out; every fade start writes it.
     */
    private boolean coverShown;


    public static MultimediaFragment newInstance() {
        Bundle args = new Bundle();

        MultimediaFragment fragment = new MultimediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a MultimediaActivity, or this cast throws ClassCastException.
        activity = (MultimediaActivity) getActivity();
        activity.setReaderCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_main, container, false);
        // Order matters: setupAnimations reads coverShown from restoreState and animates the
        // coverView that bindViews finds.
        restoreState(savedInstanceState);
        bindViews(view);
        setupAnimations();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_COVER_IS_SHOW, coverShown);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            coverShown = savedInstanceState.getBoolean(KEY_COVER_IS_SHOW, false);
        else coverShown = false;
    }

    private void bindViews(View v) {
        trackNameView = (TextView) v.findViewById(R.id.tv_multimedia_track_name);
        nextTrackView = (TextView) v.findViewById(R.id.tv_multimedia_next_track);
        coverView = (ImageView) v.findViewById(R.id.iv_multimedia_cover);
    }

    private void setupAnimations() {
        showAnimator = ObjectAnimator.ofFloat(coverView, "alpha", 0f, 1f).setDuration(300);
        hideAnimator = ObjectAnimator.ofFloat(coverView, "alpha", 1f, 0f).setDuration(300);
        // Replays the saved state, so a recreated fragment fades the cover back in or out to match
        // what it showed before.
        if (coverShown) {
            showAnimator.start();
            coverShown = true;
        } else {
            hideAnimator.start();
            coverShown = false;
        }
        activity.notifyTrackInfo();
        activity.notifyCover();
    }


    @Override
    public void onPageChanged(int page) {
        // The page value is used directly as a drawable resource id.
        coverView.setImageResource(page);
    }

    @Override
    public void onNoteSaved(String note, String trackName, String nextTrackName) {
        // A null or empty next name shows a fixed string; otherwise the name is formatted into a
        // template string.
        if (TextUtils.isEmpty(nextTrackName))
            TextViewUtil.setTextIfValid(nextTrackView, getString(R.string.sts_17004));
        else {
            String nextTrackTitle = String.format(getString(R.string.sts_17010), nextTrackName);
            TextViewUtil.setTextIfValid(nextTrackView, nextTrackTitle);
        }
        TextViewUtil.setTextIfValid(trackNameView, trackName);
    }

    @Override
    public void onReady() {
        // Fades out only when the cover is shown, so repeated calls do not restart the animation.
        if (coverShown) {
            hideAnimator.start();
            coverShown = false;
        }
    }

    @Override
    public void onClose() {
        if (!coverShown) {
            showAnimator.start();
            coverShown = true;
        }
    }

    @Override
    public void onImageReady(Bitmap rawBm) {
        coverView.setImageBitmap(rawBm);
    }

    @Override
    public void onDetach() {
        // Unregisters so the activity stops calling into this fragment; activity is null only if
        // onAttachContext never ran.
        if (activity != null) activity.setReaderCallback((ReaderCallback) null);
        super.onDetach();
    }
}
