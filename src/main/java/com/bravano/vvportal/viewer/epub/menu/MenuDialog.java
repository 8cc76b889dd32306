/*
 * A full-screen dialog that slides in from the left, holding a two-page pager with chapter titles
 * on page 0 and bookmarks on page 1, as supplied by MenuPagerAdapter. Two tab buttons highlight
 * whichever page is showing. The starting tab is read from AppPreferences in onCreateView and
 * written back whenever a page is selected; it is also saved in the instance state bundle. Tab
 * taps switch pages without animation, while swipes use a scroller duration of 400. Dismissing the
 * dialog calls onMenuDismissed on the EpubActivity.
 */
package com.bravano.vvportal.viewer.epub.menu;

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

import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.util.DialogLayoutUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.audio.PagerDialogFragment;

public class MenuDialog extends PagerDialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private View returnButton;
    private TextView bookmarkButton;
    private TextView menuButton;
    private int currentTab;
    private EpubActivity activity;
    private MenuPagerAdapter adapter;

    public MenuDialog() {
    }

    public static MenuDialog newInstance() {
        MenuDialog fragment = new MenuDialog();
        return fragment;
    }

    /**
     * This uses the selected drawable and white text when select is true, and the plain drawable
     * and grey text otherwise.
     */
    private void styleMenuButton(Resources res, boolean select) {
        if (select) {
            this.menuButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            this.menuButton.setTextColor(res.getColor(R.color.white));
        } else {
            this.menuButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            this.menuButton.setTextColor(res.getColor(R.color.bottom_grey_selected));
        }

    }

    private void bindViews(View v) {
        this.returnButton = v.findViewById(R.id.btn_menu_return);
        this.bookmarkButton = (TextView) v.findViewById(R.id.btn_menu_bookmark);
        this.menuButton = (TextView) v.findViewById(R.id.btn_menu_menu);
        this.pager = (ViewPager) v.findViewById(R.id.pager_menu);
    }

    private void styleBookmarkButton(Resources res, boolean select) {
        if (select) {
            this.bookmarkButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            this.bookmarkButton.setTextColor(res.getColor(R.color.white));
        } else {
            this.bookmarkButton.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            this.bookmarkButton.setTextColor(res.getColor(R.color.bottom_grey_selected));
        }

    }

    /**
     * currentTab must already be set, because both the button styling and the pager's start page
     * are taken from it.
     */
    private void applyTab() {
        this.selectTab(this.currentTab);
        this.setupPager();
    }

    /**
     * Tab 0 highlights the menu button and tab 1 the bookmark button. Any other value leaves both
     * buttons as they are.
     */
    private void selectTab(int tabType) {
        Resources res = this.getResources();
        switch (tabType) {
            case 0:
                this.styleBookmarkButton(res, false);
                this.styleMenuButton(res, true);
                break;
            case 1:
                this.styleBookmarkButton(res, true);
                this.styleMenuButton(res, false);
        }

    }

    private void bindListeners() {
        this.returnButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);
        this.bookmarkButton.setOnClickListener(this);
        this.pager.addOnPageChangeListener(this);
    }

    private void showPage(int i) {
        // switch pages instantly when a tab button is tapped
        this.scroller.duration = 0;
        this.pager.setCurrentItem(i);
    }

    /**
     * The pager is reset first, then given a fresh adapter built on the child fragment manager,
     * starting at currentTab.
     */
    private void setupPager() {
        super.resetPager();
        this.adapter = new MenuPagerAdapter(this.getChildFragmentManager());
        super.setupPager(this.adapter, this.currentTab);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // This restores the animated duration that showPage sets to 0, so later swipes scroll
        // normally.
        this.scroller.duration = 400;
        switch (i) {
            // currentTab is only updated here, so a tap changes it once the pager reports the new
            // page.
            case 0:
                this.selectTab(0);
                this.currentTab = 0;
                break;
            case 1:
                this.selectTab(1);
                this.currentTab = 1;
        }

        // The tab is persisted even when the index is outside 0 and 1, in which case the previous
        // currentTab is stored again.
        AppPreferences.setViewerEpubMenuPage(this.currentTab);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onAttachContext(Context context) {
        this.activity = (EpubActivity) this.getActivity();
    }

    @Override
    public void onClick(final View v) {
        // The tapped view stays unclickable for the clickable_time resource delay, so rapid
        // repeated taps are ignored.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.btn_menu_bookmark:
                // Tapping the tab that is already shown does nothing apart from the temporary
                // click lock.
                if (this.currentTab != 1) {
                    this.selectTab(1);
                    this.showPage(1);
                }
                break;
            case R.id.btn_menu_menu:
                if (this.currentTab != 0) {
                    this.selectTab(0);
                    this.showPage(0);
                }
                break;
            case R.id.btn_menu_return:
                this.dismissAllowingStateLoss();
        }

        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                v.setClickable(true);
            }
        }, this.getResources().getInteger(R.integer.clickable_time));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This gives the dialog a full-screen theme with no title bar.
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialog(this.getDialog(), true);
        View v = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);
        // The saved tab is read before applyTab, which uses it for both the button styling and the
        // pager's start page.
        this.currentTab = AppPreferences.getViewerEpubMenuPage();
        this.bindViews(v);
        this.bindListeners();
        this.applyTab();
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // activity is set in onAttachContext and is used here without a null check.
        this.activity.onMenuDismissed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores the current tab so that onViewStateRestored can move the pager back to it.
        outState.putInt("KEY_EPUB_MENU_CURRENT_PAGE", this.currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        // The layout is applied in onStart, where the dialog exists, and the window gets the
        // slide-from-left animation when it has one.
        DialogLayoutUtil.setLeftDialogLayout(dialog, this.getResources());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.window_anim_slide_left);
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This overrides the preference-based tab chosen in onCreateView with the tab saved in
            // the bundle.
            this.currentTab = savedInstanceState.getInt("KEY_EPUB_MENU_CURRENT_PAGE");
            this.pager.setCurrentItem(this.currentTab);
        }

    }
}
