/*
 * Presents the reader's menu as a full-screen, title-less dialog that slides in from the left,
 * with a ViewPager holding a chapter-list page and a bookmark page supplied by MenuPagerAdapter.
 * The two header buttons and page swipes both feed into updateTabs and currentTab. Every page
 * change is written to AppPreferences, so the menu reopens on the same tab. The fragment relies on
 * pager, scroller, resetPager and setupPager from PagerDialogFragment, and tells the host
 * EPubX2Activity when it is dismissed.
 */
package com.bravano.vvportal.epubx.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.util.DialogLayoutUtil;
import com.bravano.vvportal.viewer.audio.PagerDialogFragment;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

public class MenuDialogFragment extends PagerDialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private EPubX2Activity readerActivity;

    private View returnButton;
    private TextView bookmarkButton;
    private TextView menuButton;

    private MenuPagerAdapter pagerAdapter;

    private EpubBookState epubState;

    private int currentTab;
    private Context context;

    public static MenuDialogFragment newInstance(EpubBookState recordState) {
        MenuDialogFragment fragment = new MenuDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("epubState", recordState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉dialog标题
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DialogLayoutUtil.setupDialog(getDialog(), true);

        View layout = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);

        // currentTab is read before initMenu so the first highlighted button and page match the
        // last saved choice; bindViews must run before bindListeners and initMenu, which both use
        // the buttons and the pager.
        currentTab = AppPreferences.getViewerEpubMenuPage();

        epubState = (EpubBookState) getArguments().getSerializable("epubState");

        bindViews(layout);

        bindListeners();

        initMenu();

        return layout;
    }


    /**
     * 初始化菜单
     */
    private void initMenu() {

        updateTabs(currentTab);

        setupPager();

    }


    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
        // The host must be an EPubX2Activity, or this cast throws.
        this.readerActivity = (EPubX2Activity) context;
    }


    /**
     * 绑定view
     *
     * @param parent parent view
     */
    private void bindViews(View parent) {
        returnButton = parent.findViewById(R.id.btn_menu_return);
        bookmarkButton = (TextView) parent.findViewById(R.id.btn_menu_bookmark);
        menuButton = (TextView) parent.findViewById(R.id.btn_menu_menu);

        pager = (ViewPager) parent.findViewById(R.id.pager_menu);
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        returnButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);

        pager.addOnPageChangeListener(this);
    }

    /**
     * 响应点击事件
     */
    @Override
    public void onClick(final View v) {
        // The tapped view is disabled and re-enabled after the clickable_time resource delay, so
        // rapid repeat taps are ignored; tapping the tab that is already current does nothing
        // beyond this.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.btn_menu_return:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_menu_menu:
                if (currentTab != 0) {
                    updateTabs(0);
                    showPage(0);
                }
                break;
            case R.id.btn_menu_bookmark:
                if (currentTab != 1) {
                    updateTabs(1);
                    showPage(1);
                }
                break;
        }
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void showPage(int page) {
        // A zero duration makes a tab tap jump straight to the page; onPageSelected sets the
        // duration back to 400 so later swipes animate again.
        scroller.duration = 0;
        pager.setCurrentItem(page);
    }

    /**
     * Values other than 0 and 1 change neither button.
     */
    private void updateTabs(int current) {
        Resources res = getResources();
        switch (current) {
            case 0:
                updateBookmarkButton(res, false);
                updateMenuButton(res, true);
                break;
            case 1:
                updateBookmarkButton(res, true);
                updateMenuButton(res, false);
                break;
        }

    }

    private void updateMenuButton(Resources res, boolean selected) {
        if (selected) {
            menuButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            menuButton.setTextColor(res.getColor(R.color.white));
        } else {
            menuButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            menuButton.setTextColor(res.getColor(R.color.bottom_grey_selected));
        }
    }

    private void updateBookmarkButton(Resources res, boolean selected) {
        if (selected) {
            bookmarkButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            bookmarkButton.setTextColor(res.getColor(R.color.white));
        } else {
            bookmarkButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            bookmarkButton.setTextColor(res.getColor(R.color.bottom_grey_selected));
        }
    }


    /**
     * resetPager runs before the new adapter is installed; the adapter uses the child fragment
     * manager so its pages live inside this dialog's fragment.
     */
    private void setupPager() {
        resetPager();

        pagerAdapter = new MenuPagerAdapter(getChildFragmentManager(), epubState);
        setupPager(pagerAdapter, currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // The left-side layout and the slide animation are applied in onStart, once the dialog
        // exists; the window null check skips only the animation.
        DialogLayoutUtil.setLeftDialogLayout(dialog, getResources());

        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.window_anim_slide_left);
        }
    }

    // 更新当前标签并保存
    @Override
    public void onPageSelected(int position) {
        // 恢复切页动画
        scroller.duration = 400;
        // Both swipes and showPage calls arrive here, which makes this the one place that records
        // currentTab; a position other than 0 or 1 leaves currentTab unchanged, though it is still
        // saved.
        switch (position) {
            case 0:
                updateTabs(0);
                currentTab = 0;
                break;
            case 1:
                updateTabs(1);
                currentTab = 1;
                break;
        }
        AppPreferences.setViewerEpubMenuPage(currentTab);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // readerActivity is the host stored in onAttachContext.
        readerActivity.onMenuDismissed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_EPUB_MENU_CURRENT_PAGE", currentTab);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored tab overrides the value read from preferences in onCreateView; when the
            // item actually changes, the pager reports it to onPageSelected, which refreshes the
            // buttons.
            currentTab = savedInstanceState.getInt("KEY_EPUB_MENU_CURRENT_PAGE");

            pager.setCurrentItem(currentTab);
        }
    }

}
