/*
 * Base screen for book viewers, tying a page-loading task, login and payment broadcasts, and moves
 * to another book or back out of the viewer into one place. The PageLoadTask lives in a
 * ViewerStateFragment found by tag, so a re-created activity picks up the same task and listens to
 * it again. The listener is removed in onSaveInstanceState and set again in onResume.
 * releaseViewer removes the listener, cancels the task and ends the reading session. Subclasses
 * supply the login, purchase, touch and layout callbacks, and the receiver registered in onCreate
 * calls the login and purchase ones.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.BookLoader;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.ViewerBook;
import com.bravano.vvportal.viewer.audio.ViewerStateFragment;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseViewerActivity extends BaseActivity implements PageLoadTask.LoadListener {
    /**
     * Current load task; it is also stored in the data fragment so it survives re-creation, and
     * clearRenderTask empties both places.
     */
    protected PageLoadTask renderTask;
    public boolean nightMode;
    public int currentPage;
    public int pageCount;
    private PayLoginReceiver receiver;
    private ViewerStateFragment dataFragment;

    /**
     * Cancels the task if there is one, then always clears both references, so a later startRender
     * finds nothing to reattach.
     */
    private void cancelRender() {
        if (renderTask != null) {
            renderTask.cancel(true);
        }
        clearRenderTask();
    }

    /**
     * Takes whatever task the data fragment still holds and makes this instance its listener;
     * dataFragment must already be set.
     */
    private void startRender() {
        renderTask = dataFragment.getPageLoadTask();
        if (renderTask != null) {
            renderTask.setListener(this);
        }
    }

    /**
     * Removes the listener so the task no longer calls back into this instance; the task itself
     * keeps running.
     */
    private void detachRender() {
        if (renderTask != null) {
            renderTask.setListener(null);
        }
    }

    /**
     * Looks the fragment up by its tag first, so after re-creation the existing one is reused and
     * not duplicated; only when none is found is a new one added.
     */
    private void initDataFragment() {
        FragmentManager fm = getFragmentManager();
        dataFragment = (ViewerStateFragment) fm.findFragmentByTag("tag_frag_viewer_data");
        if (dataFragment == null) {
            dataFragment = new ViewerStateFragment();
            fm.beginTransaction().add(dataFragment, "tag_frag_viewer_data").commit();
        }
    }

    @Override
    protected void onDataLoaded(Channel channel, Series series) {
    }

    /**
     * Only with a network connection does it open the book and set the two application flags;
     * otherwise it only shows the network error.
     */
    public void openBook(int kind, int from, String subTitle, String rawTitle, String name, int level, String coverUrl, int downloadState, boolean needOpenDetail, ArrayList<BookTag> children, String coverUrl1, String brandName) {
        if (ServerApi.isNetworkConnected()) {
            startOpenBook(kind, from, downloadState, subTitle, rawTitle, name, level, coverUrl, needOpenDetail, children, null, coverUrl1, brandName);
            VVPApplication.instance.openFromViewer = true;
            VVPApplication.instance.viewerClosing = true;
        } else {
            showNetworkError();
        }
    }

    protected void sendDownload(final BookRequest book, long taskCreateTime) {
        BookLoader.getInstance().loadBookAt(book, taskCreateTime);
    }

    /**
     * A series is opened only when the app type check passes and a series is given, with source 2,
     * download state -1 and empty cover and brand; otherwise the book opens with source 1 and its
     * own download state and cover.
     */
    protected void openDetail(BookItem book, Series series, boolean isBook) {
        if (AppTypeCheck.isTypeFour() && series != null) {
            openBook(series.id, 2, series.itemTitle, series.code, series.name, (int) series.level, series.thumb, -1, isBook, series.tags, "", "");
        } else {
            openBook(book.id, 1, book.itemTitle, book.code, book.name, (int) book.level, book.tag, book.downloadState, isBook, book.tags, book.coverUrl, "");
        }
    }

    @Override
    public void onResult(BookItem book, Object sender, int function, boolean downloadReleated, HashMap<Integer, Boolean> bankList, HashMap<String, QuestionBankData> answerMap) {

    }

    /**
     * A BookActivity first leaves its current book, then the same series-or-book choice as
     * openDetail runs, always asking for the detail page.
     */
    public void onRenderReady(final ViewerBook viewerBook) {
        if (this instanceof BookActivity) {
            ((BookActivity) this).onLeaveBook();
        }
        if (AppTypeCheck.isTypeFour() && viewerBook.series != null) {
            openBook(viewerBook.series.id, 2, viewerBook.series.itemTitle, viewerBook.series.code, viewerBook.series.name, (int) viewerBook.series.level, viewerBook.series.thumb, -1, true, viewerBook.series.tags, "", "");
        } else {
            openBook(viewerBook.book.id, 1, viewerBook.book.itemTitle, viewerBook.book.code, viewerBook.book.name, (int) viewerBook.book.level, viewerBook.book.tag, viewerBook.book.downloadState, true, viewerBook.book.tags, viewerBook.book.coverUrl, "");
        }
    }

    protected abstract void onLoginSuccess();

    // Asks the reader to sign in; a success comes back as onLoginSuccess.
    public void showLogin(boolean returnTop) {
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", returnTop, true, null);
    }

    // A restricted book is bought in the pay dialog, as on its detail page; a purchase comes back
    // as onItemPurchased.
    public void buyBook(ViewerBook viewerBook) {
        BookItem book = viewerBook.book;
        String price = getString(R.string.book_detail_price, TextViewUtil.getEffectivePrice(book));
        VVPApplication.instance.payFromViewer = true;
        DialogHelper.showPayDialog(getFragmentManager(), book.id, -1, 1, book.coverUrl, 1,
                ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false), book.itemTitle, price,
                null, false, book.tags, PayHelper.findFirstAvailable(book.tags), "", price);
    }


    protected abstract void onItemPurchased(int itemId, int itemType);

    protected void exitBook() {
        releaseViewer(true);
    }

    protected void resetAppState() {
        VVPApplication.instance.resetState();
    }

    /**
     * Listens for the pay and login actions that PayLoginReceiver dispatches; the receiver is
     * unregistered in onDestroy.
     */
    protected void registerViewerReceiver() {
        receiver = new PayLoginReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("viewer_book_pay_success");
        intentFilter.addAction("viewer_login_success");
        BroadcastSender.registerReceiver(receiver, intentFilter);
    }

    public void dismissDialogs() {
        DialogHelper.dismissDialogs(getFragmentManager());
    }

    public abstract void onLayoutChanged();

    public abstract int[] getPageRange();


    /**
     * Clears the fragment's copy as well as the field, otherwise a re-created activity would
     * reattach a finished or cancelled task.
     */
    public void clearRenderTask() {
        getDataFragment().setPageLoadTask(null);
        this.renderTask = null;
    }

    public ViewerStateFragment getDataFragment() {
        return dataFragment;
    }

    /**
     * Saves the mode through EpubSettings, which onCreate reads back, and keeps the field in step
     * with it.
     */
    public void setNightMode(boolean nightMode) {
        EpubSettings.setNightMode(nightMode);
        this.nightMode = nightMode;
    }

    /**
     * Lets a BookActivity leave its book before goBack runs; the closing flag is set after goBack.
     */
    public void quitViewer(boolean force) {
        if (this instanceof BookActivity) {
            ((BookActivity) this).onLeaveBook();
        }
        goBack(force);
        VVPApplication.instance.viewerClosing = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        onViewerTouched();
        return super.dispatchTouchEvent(event);
    }

    protected abstract void onViewerTouched();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nightMode = EpubSettings.isNightMode();
        registerViewerReceiver();
        initDataFragment();
        startRender();
    }

    @Override
    protected void onResume() {
        // Sets the listener again, since onSaveInstanceState removes it.
        super.onResume();
        if (renderTask != null) {
            renderTask.setListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastSender.unregisterReceiver(receiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stops callbacks once state is being saved, then stores the session for the intent's
        // book, using -1 as the id and 0 as the type when the extras are missing.
        detachRender();
        ReadingTaskManager.getInstance().saveSessionRecord(getIntent().getIntExtra("KEY_BOOK_ID", -1), getIntent().getIntExtra("KEY_BOOK_TYPE", 0));
    }

    class PayLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is ignored, and any other action besides the two matched ones does
            // nothing.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "viewer_book_pay_success":
                        // Missing extras arrive as -1 for both the item id and the item type.
                        int itemId = intent.getIntExtra("key_detail_item_id", -1);
                        int type = intent.getIntExtra("key_detail_item_type", -1);
                        onItemPurchased(itemId, type);
                        break;
                    case "viewer_login_success":
                        onLoginSuccess();
                        break;
                }
            }
        }
    }

    /**
     * With resetState the pending ids are set to -1. The listener is removed before cancelling, so
     * the cancelled task has no listener left to call. Then the quit broadcast goes out and the
     * session is cleared.
     */
    protected void releaseViewer(boolean resetState) {
        if (resetState) {
            ReadingTaskManager.getInstance().setPendingIds(-1, -1, -1);
        }
        detachRender();
        cancelRender();
        BroadcastSender.sendQuitViewer();
        ReadingTaskManager.getInstance().clearSession();
    }


}
