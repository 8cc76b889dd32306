/*
 * Drives the footer toolbar of the EPUB viewer: a reading-progress seek bar, the page-number text,
 * previous/next section buttons, and a slide-in setting bar with a brightness seek bar, a
 * night-mode toggle and six background-color swatches. onCreateView takes the shared EpubBookState
 * from the hosting EpubActivity, binds views, restores brightness and the color highlight, and
 * then attaches listeners. User actions go out through the FooterBarListener handed to
 * setListener. Whether the setting bar is open is kept in viewerState.autoTurn, which
 * showSettingBar and hideSettingBar write and restoreBars, toggleSettingBar and
 * updateSettingBarVisibility read; color and brightness choices are written to viewerState and
 * saved through EpubSettings.
 */
package com.bravano.vvportal.viewer.epub.toolbar;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.audio.PagerDialogFragment;
import com.bravano.vvportal.viewer.audio.ViewerToolbarFragment;
import com.bravano.vvportal.viewer.epub.util.ScreenBrightness;
import com.bravano.vvportal.viewer.epub.layout.EpubPageFacade;
import com.bravano.vvportal.viewer.epub.menu.MenuDialog;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

import java.util.Locale;

public class FooterBarFragment extends ViewerToolbarFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Callbacks the host implements. onProgressSelected gets the raw zero-based seek-bar progress
     * when a drag ends, and onColorChanged gets a hex background color string.
     */
    public interface FooterBarListener extends ToolbarListener {
        void onProgressSelected(int value);
        void onColorChanged(String backgroundColor);

        void onPrevSection();
        void onNextSection();
    }


    /**
     * Brightness range ceiling; initSettingViews truncates it to 255 for the seek bar's max, so
     * brightness values run from 0 to 255.
     */
    private final float maxBrightness = 255f;

    private RelativeLayout settingBar;

    private Button prevSectionButton, nextSectionButton;
    private ImageButton nightModeButton, fontSettingButton;
    private ImageButton colorButtonA, colorButtonB, colorButtonC, colorButtonD, colorButtonE, colorButtonF;
    private ImageButton spareButtonA, spareButtonB, spareButtonC, spareButtonD, spareButtonE, spareButtonF;
    private SeekBar brightnessSeekBar;
    private SeekBar progressSeekBar;
    private TextView progressTextView;

    private EpubBookState viewerState;
    /**
     * Picks between spread text and single-page text in updatePageText; onCreateView copies it
     * from viewerState.nightMode.
     */
    private boolean showPageInfo;



    /**
     * Reuses a MenuDialog already registered under the tag and shows it only when it isn't added,
     * so repeated taps don't stack dialogs; otherwise it creates one. The menu button stays
     * selected until clearMenuSelected, and the setting bar is closed so it doesn't sit under the
     * menu.
     */
    @Override
    protected void onFooterMenuClick() {
        FragmentManager fm = viewerActivity.getFragmentManager();
        MenuDialog menuDialog = (MenuDialog) fm.findFragmentByTag("tag_frag_epub_menu");
        if (menuDialog != null) {
            if (!menuDialog.isAdded()) {
                menuDialog.show(fm, "tag_frag_epub_menu");
            }
        } else {
            MenuDialog.newInstance().show(fm, "tag_frag_epub_menu");
        }
        footerMenuButton.setSelected(true);
        hideSettingBar();
    }


    @Override
    protected boolean keepsBarsShown() {
        // The bars stay up while a PagerDialogFragment (the menu) is open.
        return !PagerDialogFragment.canDismiss;
    }

    public FooterBarFragment() {
    }

    /**
     * Must run after bindViews, since every field used here is dereferenced; super runs first so
     * the base class wires its own buttons.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setupListeners() {
        super.setupListeners();

        setProgressSeekBarListener();
        setBrightnessSeekBarListener();

        prevSectionButton.setOnClickListener(this);
        nextSectionButton.setOnClickListener(this);
        nightModeButton.setOnClickListener(this);
        fontSettingButton.setOnClickListener(this);
        settingBar.setOnTouchListener(this);

        colorButtonA.setOnClickListener(this);
        colorButtonB.setOnClickListener(this);
        colorButtonC.setOnClickListener(this);
        colorButtonD.setOnClickListener(this);
        colorButtonE.setOnClickListener(this);
        colorButtonF.setOnClickListener(this);
    }

    /**
     * The casts assume the layout's view types; the base class binds its own views before this
     * class looks up the setting-bar and footer views.
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        nightModeButton = (ImageButton) view.findViewById(R.id.btn_footer_night_mode);
        fontSettingButton = (ImageButton) view.findViewById(R.id.btn_footer_font_setting);
        prevSectionButton = (Button) view.findViewById(R.id.btn_prev_section);
        nextSectionButton = (Button) view.findViewById(R.id.btn_next_section);
        progressSeekBar = (SeekBar) view.findViewById(R.id.progress_seek_bar);
        progressTextView = (TextView) view.findViewById(R.id.progress_text_info);
        settingBar = (RelativeLayout) view.findViewById(R.id.ll_footer_setting_bar);
        brightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seek_bar);
        colorButtonA = (ImageButton) view.findViewById(R.id.color_a);
        colorButtonB = (ImageButton) view.findViewById(R.id.color_b);
        colorButtonC = (ImageButton) view.findViewById(R.id.color_c);
        colorButtonD = (ImageButton) view.findViewById(R.id.color_d);
        colorButtonE = (ImageButton) view.findViewById(R.id.color_e);
        colorButtonF = (ImageButton) view.findViewById(R.id.color_f);
    }

    public static FooterBarFragment newInstance() {
        return new FooterBarFragment();
    }

    public void setListener(FooterBarListener listener) {
        this.listener = listener;
    }

    public void clearMenuSelected() {
        footerMenuButton.setSelected(false);
    }

    /**
     * SeekBar.setProgress fires onProgressChanged with fromUser false, so the chapter-title text
     * is refreshed here as well.
     */
    public void setProgress(int progress) {
        progressSeekBar.setProgress(progress);
    }


    public void clearPageText() {
        pageNumberView.setText("");
    }

    /**
     * Example, not reversed with showPageInfo on and total 10: left 0, right 1 gives "1/10"; left
     * 9, right 11 gives "9/10"; left 3, right 4 gives "3-4/10". When reversed, the left-page check
     * is skipped. With showPageInfo off, only the left page is shown, as in "3/10".
     */
    public void updatePageText(int currentLeftPage, int currentRightPage, int totalPages) {
        if (showPageInfo) {
            if (!viewerState.reversed) {
                if (currentLeftPage <= 0) {
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d/%d", currentRightPage, totalPages));
                } else if (currentRightPage > totalPages) {
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d/%d", currentLeftPage, totalPages));
                } else {
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d-%d/%d", currentLeftPage, currentRightPage, totalPages));
                }
            } else {
                if (currentRightPage > totalPages) {
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d/%d", currentLeftPage, totalPages));
                } else {
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d-%d/%d", currentLeftPage, currentRightPage, totalPages));
                }
            }
        } else {
            pageNumberView.setText(String.format(Locale.getDefault(), "%d/%d", currentLeftPage, totalPages));

        }

    }

    /**
     * Max is set before progress so the new position isn't clamped to the old max; this also
     * reveals the bar that initSettingViews hid.
     */
    public void setMaxAndProgress(int max, int progress) {
        progressSeekBar.setMax(max);
        progressSeekBar.setProgress(progress);
        progressSeekBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshState() {
        super.refreshState();
    }

    @Override
    protected void onSearchClick() {

    }

    /**
     * Also closes the setting bar so it isn't left on screen without the toolbars.
     */
    @Override
    protected void hideBars() {
        super.hideBars();
        hideSettingBar();
    }

    /**
     * On pads the bars always come back; on phones they are skipped while the setting bar is open,
     * because showSettingBar hides header and footer there.
     */
    @Override
    protected void restoreBars() {
        if (DisplayUtil.isPad()) {
            super.restoreBars();
        } else {
            if (!viewerState.autoTurn) {
                super.restoreBars();
            }
        }
    }

    public void setBookmarkSelected(boolean isBookMarked) {
        if (isBookMarked) {
            bookmarkButton.setSelected(true);
        } else {
            bookmarkButton.setSelected(false);
        }
    }

    @Override
    protected void onShareClick() {
        // Builds the cover clip path from the book's rank, code, name and cover URL, then passes
        // it along with the book and share fields from viewerState; the false, -1, -1 and 1
        // arguments are passed unchanged.
        String shareClipPath = ImageUtils.buildFilePath(viewerState.book.rank, viewerState.book.code, viewerState.book.name, viewerState.book.coverUrl, false);
        DialogHelper.showShareDialog(viewerActivity.getFragmentManager(), false, -1, -1, viewerState.book.id, viewerState.book.name, 1, viewerState.book.rank, viewerState.book.code, shareClipPath, viewerState.book.coverUrl, viewerState.shareContent, viewerState.shareType);
    }

    public void hideProgress() {
        progressSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Base handling runs first; throttled taps are dropped, and a true from handleClick means the
     * base class consumed the click. Section taps do nothing without a listener, and night-mode
     * and swatch taps both go to onColorItemClick.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (DisplayUtil.isActionThrottled()) {
            return;
        }
        if (handleClick(v)) {
            return;
        }

        FooterBarListener mListener = null;
        if (listener != null) {
            mListener = (FooterBarListener) listener;
        }
        switch (v.getId()) {
            case R.id.btn_prev_section:
                if (mListener != null) {
                    mListener.onPrevSection();
                }
                break;
            case R.id.btn_next_section:
                if (mListener != null) {
                    mListener.onNextSection();
                }
                break;
            case R.id.btn_footer_night_mode:
            case R.id.color_a:
            case R.id.color_b:
            case R.id.color_c:
            case R.id.color_d:
            case R.id.color_e:
            case R.id.color_f:
                onColorItemClick(v);
                break;
            case R.id.btn_footer_font_setting:
                toggleSettingBar();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: viewerState is needed by initSettingViews and later steps, views must be
     * bound before they are set up, and restoreBars runs after updateSettingBarVisibility since
     * both depend on autoTurn. The cast means this fragment only works inside an EpubActivity;
     * book is the base class's copy of the same state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_epub_tool_bar, container, false);
        viewerState = ((EpubActivity) viewerActivity).bookState;
        book = viewerState;
        showPageInfo = viewerState.nightMode;
        bindViews(view);
        initSettingViews();
        initTag(savedInstanceState);
        refreshState();
        setupListeners();
        updateSettingBarVisibility();
        restoreBars();
        TextViewUtil.setDisplayText(bookNameView, viewerState.book);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Nothing happens without a listener. The night toggle flips the activity's mode and sets
     * viewerState.textColor; switching on sends a fixed dark background without storing it in
     * viewerState.backgroundColor, so the day color is kept for switching back. The night path
     * doesn't call EpubSettings.
     */
    private void onColorItemClick(View v) {
        if (listener != null) {
            FooterBarListener mListener = (FooterBarListener) listener;
            String backgroundColor = viewerState.backgroundColor;
            String textColor;
            if (v.getId() == R.id.btn_footer_night_mode) {
                hideSettingBar();
                if (viewerActivity.nightMode) {
                    backgroundColor = viewerState.backgroundColor;
                    textColor = "#333333";
                    viewerState.textColor = textColor;
                    viewerActivity.setNightMode(false);
                } else {
                    backgroundColor = "#000000";
                    textColor = "#666666";
                    viewerState.textColor = textColor;
                    viewerActivity.setNightMode(true);
                }
                mListener.onColorChanged(backgroundColor);
            } else {

                // Maps the tapped swatch id to its hex color; an unmatched id keeps the current
                // background.
                switch (v.getId()) {
                    case R.id.color_a:
                        backgroundColor = "#f6f5f1";
                        break;
                    case R.id.color_b:
                        backgroundColor = "#f1ece1";
                        break;
                    case R.id.color_c:
                        backgroundColor = "#f0e2cd";
                        break;
                    case R.id.color_d:
                        backgroundColor = "#c6dfc8";
                        break;
                    case R.id.color_e:
                        backgroundColor = "#cadeef";
                        break;
                    case R.id.color_f:
                        backgroundColor = "#a4a4a4";
                        break;
                    default:
                        break;
                }
                // A change is applied when the color differs or night mode is on. For example, in
                // night mode, tapping the already-selected first swatch still sends "#f6f5f1" to
                // onColorChanged and saves it, so day colors come back.
                if (!backgroundColor.equals(viewerState.backgroundColor) || viewerActivity.nightMode) {
                    textColor = "#333333";
                    viewerState.backgroundColor = backgroundColor;
                    viewerState.textColor = textColor;
                    mListener.onColorChanged(viewerState.backgroundColor);
                    EpubSettings.setPageColor(viewerState.backgroundColor);
                }

                //夜间模式中选了其他的颜色
                if (viewerActivity.nightMode) {
                    viewerActivity.setNightMode(false);
                }
            }

            // Runs after every branch so the highlight matches the new night flag and background.
            updateColorSelection();
        }
    }
    /**
     * The progress bar stays hidden until setMaxAndProgress. The brightness max is set before
     * restoreBrightness so a stored value above the default max of 100 isn't clamped.
     */
    private void initSettingViews() {
        progressSeekBar.setVisibility(View.INVISIBLE);
        brightnessSeekBar.setMax((int) maxBrightness);
        restoreBrightness();
        updateColorSelection();
    }

    /**
     * Restores the setting bar's open state from autoTurn when the view is recreated.
     */
    private void updateSettingBarVisibility() {
        if (viewerState.autoTurn) {
            settingBar.setVisibility(View.VISIBLE);
        } else {
            settingBar.setVisibility(View.INVISIBLE);
        }
    }

    private void setProgressSeekBarListener() {
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressText();
            }

            // A drag closes the setting bar and shows the chapter-title bubble; the bubble is
            // hidden again and the value reported when the drag stops.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideSettingBar();
                updateProgressText();
                progressTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTextView.setVisibility(View.GONE);
                int value = progressSeekBar.getProgress();
                if (listener != null) {
                    ((FooterBarListener) listener).onProgressSelected(value);
                }
            }
        });
    }

    // Shows the title of the chapter that contains the page under the seek bar.
    private void updateProgressText() {
        // Only in paginated mode; otherwise the text is left as it was. Progress is zero-based and
        // pages one-based, so progress 0 looks up page 1. The page's section is matched against
        // viewerState.notes in order; the first matching chapterNo gives the title, and no match
        // leaves it empty.
        if (((EpubActivity) viewerActivity).isPaginated()) {
            int currentPage = progressSeekBar.getProgress() + 1;
            ChapterInfo data = EpubPageFacade.getInstance().rangeForPosition(currentPage);
            String title = "";
            for (int i = 0, m = viewerState.notes.size(); i < m; i++) {
                ChapterTitle note = viewerState.notes.get(i);
                if (note.chapterNo == data.section) {
                    title = note.title;
                    break;
                }
            }
            progressTextView.setText(title);
        }
    }

    /**
     * Brightness is applied only when a drag ends, not on each change; the value goes to the
     * window, viewerState and EpubSettings in turn.
     */
    private void setBrightnessSeekBarListener() {
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                ScreenBrightness.setScreenBrightness(viewerActivity, value);
                viewerState.brightnessLevel = value;
                EpubSettings.setBrightness(value);
            }
        });
    }

    private void restoreBrightness() {
        // Any fraction in the stored level is dropped by the int cast before it is shown and
        // applied.
        int brightness = (int) viewerState.brightnessLevel;
        brightnessSeekBar.setProgress(brightness);
        ScreenBrightness.setScreenBrightness(viewerActivity, brightness);
    }

    /**
     * autoTurn doubles as the setting bar's open flag, so this flips between the two states.
     */
    private void toggleSettingBar() {
        if (viewerState.autoTurn) {
            hideSettingBar();
        } else {
            showSettingBar();
        }
    }

    /**
     * Slides the bar in from its own height to 0 over 200 ms. On phones the header and footer are
     * hidden so only the setting bar shows, and restoreBars keeps them hidden while autoTurn is
     * true.
     */
    private void showSettingBar() {
        settingBar.setVisibility(View.VISIBLE);
        animateTranslation(settingBar, settingBar.getHeight(), 0f, 200, false);
        viewerState.autoTurn = true;
        fontSettingButton.setSelected(true);
        if (!DisplayUtil.isPad()) {
            headerBar.setVisibility(View.INVISIBLE);
            footerBar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * The slide-out only runs when the bar is open, so calls from hideBars, the menu or a seek
     * drag on a closed bar do nothing visible. The button and the flag are reset either way.
     */
    private void hideSettingBar() {
        if (viewerState.autoTurn) {
            animateTranslation(settingBar, 0f, settingBar.getHeight(), 200, true);
        }
        fontSettingButton.setSelected(false);
        viewerState.autoTurn = false;
    }


    /**
     * All highlights are cleared first. Night mode wins over any swatch; otherwise the stored
     * background is matched to one swatch, and a color outside the six selects none.
     */
    private void updateColorSelection() {
        colorButtonA.setSelected(false);
        colorButtonB.setSelected(false);
        colorButtonC.setSelected(false);
        colorButtonD.setSelected(false);
        colorButtonE.setSelected(false);
        colorButtonF.setSelected(false);
        nightModeButton.setSelected(false);
        if (viewerActivity.nightMode) {
            nightModeButton.setSelected(true);
            return;
        }
        switch (viewerState.backgroundColor) {
            case "#f6f5f1":
                colorButtonA.setSelected(true);
                break;
            case "#f1ece1":
                colorButtonB.setSelected(true);
                break;
            case "#f0e2cd":
                colorButtonC.setSelected(true);
                break;
            case "#c6dfc8":
                colorButtonD.setSelected(true);
                break;
            case "#cadeef":
                colorButtonE.setSelected(true);
                break;
            case "#a4a4a4":
                colorButtonF.setSelected(true);
                break;
        }
    }


}
