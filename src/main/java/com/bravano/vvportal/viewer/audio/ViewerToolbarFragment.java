/*
 * Drives the viewer's header and footer bars, the switch button that toggles them, and a sliding
 * audio download info panel. Every show or hide animates translationY, and every delayed hide goes
 * through one Handler whose three message codes ControlsCallback dispatches. Showing the bars
 * schedules their auto-hide unless pinned or keepsBarsShown says otherwise; hiding them brings up
 * the switch button, which later vanishes if the bars are still hidden. onAttachContext must run
 * before any timer call, and bindViews must run before setupListeners or restoreBars, which also
 * need book set; the book's barsShown and barsPinned flags are the state shared with the rest of
 * the viewer.
 */
package com.bravano.vvportal.viewer.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.viewer.ViewerBook;
import com.bravano.vvportal.viewer.activity.BaseViewerActivity;

/**
 * 查看器顶部底部按钮的逻辑层
 */
public abstract class ViewerToolbarFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * May be null; the bookmark and quit clicks check for that before calling it.
     */
    protected ToolbarListener listener;
    protected BaseViewerActivity viewerActivity;
    protected ViewerBook book;
    protected ImageButton switchToolButton, searchButton, footerMenuButton, bookmarkButton, quitButton,
            loginButton, buyButton, shareButton;
    protected TextView pageNumberView;
    protected TextView bookNameView;
    protected RelativeLayout headerBar, footerBar, audioDownloadInfo;
    /**
     * Set by initTag and written to the saved state, so a recreated fragment keeps the same tag.
     */
    public String volleyTag;
    /**
     * Created in onAttachContext; onDestroyView removes all its pending messages so no delayed
     * hide touches destroyed views.
     */
    protected Handler handler;

    /**
     * Distinct codes let removeMessages cancel one timer without affecting the other two.
     */
    protected final int msgHideAudioInfo = 1, msgHideSwitch = 2, msgHideBars = 3;
    protected final long fadeDurationMs = 200;
    /**
     * autoHideDelayMs works out to 5000 + 500 = 5500 ms for the bars; the audio panel hides after
     * 3000 ms and the switch button after 5000 ms.
     */
    private final long hideDelayMs = 3000, animDurationMs = 500,
            showDelayMs = 5000, autoHideDelayMs = showDelayMs + 500;

    /**
     * Removing the pending hide first restarts the 3000 ms timer rather than stacking hides; with
     * a panel 120 px tall it slides from translationY -120 to 0 over 500 ms.
     */
    private void showAudioInfo() {
        handler.removeMessages(msgHideAudioInfo);
        audioDownloadInfo.setVisibility(View.VISIBLE);
        animateTranslation(audioDownloadInfo, -audioDownloadInfo.getHeight(), 0, animDurationMs, false);
        handler.sendEmptyMessageDelayed(msgHideAudioInfo, hideDelayMs);
    }

    public void setAudioInfoShown(boolean shown) {
        if (shown) showAudioInfo();
        else hideAudioInfo();
    }

    /**
     * Only animates a visible panel, so a timed hide arriving after a manual one does nothing; the
     * animation sets GONE when it ends.
     */
    private void hideAudioInfo() {
        if (audioDownloadInfo.getVisibility() == View.VISIBLE)
            animateTranslation(audioDownloadInfo, 0, -audioDownloadInfo.getHeight(), animDurationMs, true);
    }

    private void hideKeyboard() {
        DisplayUtil.hideActivityKeyboard(viewerActivity);
    }

    /**
     * The header and footer take this fragment as touch listener, and onTouch consumes every touch
     * so none reaches the views beneath. The share button is hidden for three app types; login
     * shows only for a restricted book with accessType 2 and buy only for accessType 3, otherwise
     * each is GONE.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupListeners() {
        headerBar.setOnTouchListener(this);
        footerBar.setOnTouchListener(this);

        quitButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        switchToolButton.setOnClickListener(this);
        footerMenuButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);

        if (AppTypeCheck.isTypeOne() || AppTypeCheck.isTypeTwo() || AppTypeCheck.isTypeFour()) {
            shareButton.setVisibility(View.GONE);
        } else {
            if (shareButton.getVisibility() != View.VISIBLE) shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
        }

        if (book.restricted && book.bookInfo.accessType == 2) {
            loginButton.setOnClickListener(this);
        } else {
            loginButton.setVisibility(View.GONE);
        }

        if (book.restricted && book.bookInfo.accessType == 3) {
            buyButton.setOnClickListener(this);
        } else {
            buyButton.setVisibility(View.GONE);
        }
    }

    /**
     * A first creation builds a new tag from a fixed prefix and the current time in milliseconds;
     * a recreation reads back the tag saved by onSaveInstanceState.
     */
    protected void initTag(Bundle savedInstanceState) {
        if (savedInstanceState == null) volleyTag = "tag_viewer_act" + System.currentTimeMillis();
        else volleyTag = savedInstanceState.getString("key_frag_volley_tag");
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host activity must be a BaseViewerActivity, or this cast throws ClassCastException.
        viewerActivity = (BaseViewerActivity) getActivity();
        handler = new Handler(new ControlsCallback());
    }

    protected void bindViews(View v) {
        switchToolButton = (ImageButton) v.findViewById(R.id.btn_switch_tool);
        searchButton = (ImageButton) v.findViewById(R.id.btn_search);
        quitButton = (ImageButton) v.findViewById(R.id.btn_quit);
        loginButton = (ImageButton) v.findViewById(R.id.btn_login);
        buyButton = (ImageButton) v.findViewById(R.id.btn_buy);

        headerBar = (RelativeLayout) v.findViewById(R.id.rl_header_bar);
        footerBar = (RelativeLayout) v.findViewById(R.id.rl_footer_bar);

        footerMenuButton = (ImageButton) v.findViewById(R.id.btn_footer_menu);
        bookmarkButton = (ImageButton) v.findViewById(R.id.btn_book_mark);
        shareButton = (ImageButton) v.findViewById(R.id.btn_share);

        audioDownloadInfo = (RelativeLayout) v.findViewById(R.id.rl_audio_download_info);

        pageNumberView = (TextView) v.findViewById(R.id.pageNumber);
        bookNameView = (TextView) v.findViewById(R.id.bookName);
    }

    /**
     * Returns true when the id matched a known button and false otherwise. Opening the footer menu
     * or search cancels the auto-hide so the bars stay up while those are in use.
     */
    protected boolean handleClick(View v) {
        boolean res = true;
        switch (v.getId()) {
            case R.id.btn_switch_tool:
                toggleBars();
                break;
            case R.id.btn_footer_menu:
                onFooterMenuClick();
                cancelAutoHide();
                break;
            case R.id.btn_book_mark:
                if (listener != null) listener.onBookmarkClicked();
                break;
            case R.id.btn_share:
                onShareClick();
                break;
            case R.id.btn_search:
                onSearchClick();
                cancelAutoHide();
                break;
            case R.id.btn_quit:
                if (listener != null) listener.onQuitClicked();
                break;
            case R.id.btn_login:
                viewerActivity.showLogin(true);
                break;
            case R.id.btn_buy:
                viewerActivity.buyBook(book);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Each call restarts the 5000 ms timer; when it fires, hideSwitchButton hides the button only
     * if the bars are still hidden.
     */
    public void showSwitchButton() {
        handler.removeMessages(msgHideSwitch);
        switchToolButton.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(msgHideSwitch, showDelayMs);
    }

    /**
     * The header slides down from one height above and the footer up from one height below, both
     * over 200 ms, then the 5500 ms auto-hide is scheduled.
     */
    protected void showBars() {
        headerBar.setVisibility(View.VISIBLE);
        footerBar.setVisibility(View.VISIBLE);
        animateTranslation(headerBar, -headerBar.getHeight(), 0, fadeDurationMs, false);
        animateTranslation(footerBar, footerBar.getHeight(), 0, fadeDurationMs, false);
        book.barsShown = true;
        switchToolButton.setSelected(true);
        scheduleAutoHide();
    }

    /**
     * Reverses showBars and sets both bars GONE once the animation ends; showing the switch button
     * leaves a way to bring the bars back.
     */
    protected void hideBars() {
        animateTranslation(headerBar, 0, -headerBar.getHeight(), fadeDurationMs, true);
        animateTranslation(footerBar, 0, footerBar.getHeight(), fadeDurationMs, true);
        hideKeyboard();
        showSwitchButton();
        book.barsShown = false;
        switchToolButton.setSelected(false);
    }

    /**
     * Only sets GONE at the end when gone is true; it never makes a view visible, so callers do
     * that before starting a show.
     */
    protected void animateTranslation(final View v, float from, float to, long dur, boolean gone) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", from, to);
        anim.setDuration(dur);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (gone) v.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    public void refreshState() {
    }

    protected abstract void onFooterMenuClick();

    /**
     * When this returns true, scheduleAutoHide posts no hide, so the bars stay up.
     */
    protected abstract boolean keepsBarsShown();

    protected void onSearchClick() {
    }

    protected void onShareClick() {
    }

    /** 重置tool自动隐藏的定时器 */
    public void scheduleAutoHide() {
        handler.removeMessages(msgHideBars);
        // The hide is posted only when the bars are not pinned and keepsBarsShown() returns false.
        // The pending hide is cancelled in every case.
        if (!book.barsPinned && !keepsBarsShown())
            handler.sendEmptyMessageDelayed(msgHideBars, autoHideDelayMs);
    }

    /** 取消tool自动隐藏定时器 */
    public void cancelAutoHide() {
        handler.removeMessages(msgHideBars);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    public int[] getSearchRect() {
        // x, y, width, height of the search button, then the footer bar height
        int[] loc = new int[2];
        // getLocationOnScreen gives absolute screen pixels, not positions relative to this
        // fragment's view.
        searchButton.getLocationOnScreen(loc);
        return new int[]{loc[0], loc[1], searchButton.getWidth(), searchButton.getHeight(), footerBar.getHeight()};
    }

    /**
     * Applies book.barsShown without animation, for views that were just rebuilt; hidden bars
     * become INVISIBLE rather than GONE, and only the shown branch schedules an auto-hide.
     */
    protected void restoreBars() {
        if (book.barsShown) {
            hideKeyboard();
            headerBar.setVisibility(View.VISIBLE);
            footerBar.setVisibility(View.VISIBLE);
            switchToolButton.setSelected(true);
            scheduleAutoHide();
        } else {
            headerBar.setVisibility(View.INVISIBLE);
            footerBar.setVisibility(View.INVISIBLE);
            switchToolButton.setSelected(false);
        }
    }

    protected void hideSwitchButton() {
        if (!book.barsShown)
            switchToolButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hiding by toggle also clears barsPinned, so the next showBars schedules an auto-hide again
     * unless keepsBarsShown returns true.
     */
    public void toggleBars() {
        if (!book.barsShown) {
            showBars();
        } else {
            hideBars();
            book.barsPinned = false;
        }
    }

    public void showBuyButton() {
        loginButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
    }

    public interface ToolbarListener {
        void onQuitClicked();

        void onBookmarkClicked();

        void onMediaControlButtonClicked(View v);
    }

    /**
     * Returns false, so the Handler's own handleMessage also runs after this one. The bars hide
     * only if still shown, so a hide already done by toggle does not rerun hideBars and show the
     * switch button again.
     */
    class ControlsCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case msgHideAudioInfo:
                    hideAudioInfo();
                    break;
                case msgHideSwitch:
                    hideSwitchButton();
                    break;
                case msgHideBars:
                    if (book.barsShown) hideBars();
                    break;
                default:
                    break;
            }
            return false;
        }
    }

}
