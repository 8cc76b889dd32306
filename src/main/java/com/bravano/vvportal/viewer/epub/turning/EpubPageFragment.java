/*
 * Shows one pager position of the EPUB reader, either as a single page or, when
 * viewState.nightMode is set, as a left/right pair of rendered page bitmaps, with chapter-title
 * headers, page-number footers, bookmark icons and a trial overlay. onCreateView derives the page
 * indices from the "position" argument. Only if the activity reports pageReady does it run
 * setupPage, which sizes the views, registers with activity.pageListeners and starts a
 * PageImageTask. That task renders bitmaps and collects link and image rectangles on the executor,
 * then swaps them into the fragment's lists on the UI thread, where hitTestLinks reads them.
 * onDestroyView unregisters the fragment and releases its bitmaps and any pending task.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.RecycleUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.util.SpreadPager;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;
import com.bravano.vvportal.viewer.epub.layout.EpubPageFacade;
import com.stsepub.ImageValue;
import com.stsepub.LinkValue;

import java.util.ArrayList;
import java.util.Locale;

public class EpubPageFragment extends BaseFragment
        implements View.OnClickListener, View.OnTouchListener, EpubActivity.PageChangeListener
{
    /**
     * At most one render task is tracked: loadPages cancels the previous one before starting
     * another, and onPostExecute resets this to null.
     */
    private PageImageTask loadTask;

    private RelativeLayout pageImageLayout;
    private ProgressBar progressBarLeft;
    private ProgressBar progressBarRight;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView leftHeader;
    private TextView leftFooter;
    private TextView rightHeader;
    private TextView rightFooter;
    private ImageView leftBookmark;
    private ImageView rightBookmark;
    private RelativeLayout trialLayout;
    private TextView trialTitle;
    private TextView trialMessage;
    private Button trialConfirmButton;

    private EpubActivity activity;
    private EpubBookState viewState;
    /**
     * Adapter position read from the arguments; it is the key for pageListeners registration and
     * is compared with activity.getCurrentPage() to decide whether touches and clicks apply here.
     */
    private int position;
    /**
     * Page indices are treated as displayable only within 1..pageCount; outside that range headers
     * stay blank and no bitmap is rendered.
     */
    private int leftPageIndex;
    private int rightPageIndex;
    /**
     * Filled from EpubPageFacade.getCurrentPage() and used only as the upper bound of valid page
     * indices.
     */
    private int pageCount;
    /**
     * Replaced wholesale by the render task's lists in onPostExecute rather than appended to, so
     * hits are always tested against the most recently rendered spread.
     */
    private ArrayList<LinkValue> leftLinks;     //left page links
    private ArrayList<LinkValue> rightLinks;    //right page links
    private ArrayList<ImageValue.EpubImage> leftImages;
    private ArrayList<ImageValue.EpubImage> rightImages;
    private float touchX;
    private float touchY;
    private Handler handler;

    /**
     * Stores the position in the arguments bundle so it survives fragment recreation;
     * initPageIndex reads it back and uses 0 if the arguments are missing.
     */
    public static EpubPageFragment newInstance(int position)
    {
        EpubPageFragment fragment = new EpubPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context)
    {
        // The cast throws ClassCastException if the host is not an EpubActivity; the lists are
        // allocated here so onDestroyView can clear them even when no render task ever completed.
        activity = (EpubActivity) getActivity();
        leftLinks = new ArrayList<>();
        rightLinks = new ArrayList<>();
        leftImages = new ArrayList<>();
        rightImages = new ArrayList<>();
    }

    private void openImage(int pageIndex, int width, int height, int no)
    {
        activity.openImage(pageIndex, width, height, no);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.viewer_fragment_epub_page, container, false);
        // viewState must be set before initPageIndex, which reads nightMode and reversed from it.
        viewState = activity.bookState;
        initPageIndex();
        bindViews(rootView);
        // If the activity is not yet pageReady, the views are returned unsized and no task is
        // started; this method schedules no retry.
        showPageIfReady();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregistering stops the activity from calling setBookmarkVisible or onPageUpdated on
        // views that are gone; releaseImages then cancels any unfinished render and recycles both
        // bitmaps.
        activity.pageListeners.unregister(position);
        leftLinks.clear();
        rightLinks.clear();
        leftImages.clear();
        rightImages.clear();
        releaseImages();
    }

    private void bindViews(View rootView)
    {
        pageImageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_page_image);
        progressBarLeft = (ProgressBar) rootView.findViewById(R.id.pb_page_left);
        progressBarRight = (ProgressBar) rootView.findViewById(R.id.pb_page_right);
        leftImage = (ImageView) rootView.findViewById(R.id.iv_page_image_left);
        rightImage = (ImageView) rootView.findViewById(R.id.iv_page_image_right);
        leftHeader = (TextView) rootView.findViewById(R.id.tv_page_header_left);
        leftFooter = (TextView) rootView.findViewById(R.id.tv_page_footer_left);
        rightHeader = (TextView) rootView.findViewById(R.id.tv_page_header_right);
        rightFooter = (TextView) rootView.findViewById(R.id.tv_page_footer_right);
        leftBookmark = (ImageView) rootView.findViewById(R.id.ic_left_bookmark);
        rightBookmark = (ImageView) rootView.findViewById(R.id.ic_right_bookmark);
        trialLayout = (RelativeLayout) rootView.findViewById(R.id.rl_trial_view);
        trialTitle = (TextView) rootView.findViewById(R.id.tv_trial_view_title);
        trialMessage = (TextView) rootView.findViewById(R.id.tv_trial_view_message);
        trialConfirmButton = (Button) rootView.findViewById(R.id.btn_trial_view_confirm);
    }

    /**
     * Maps the page to its ChapterInfo, then scans viewState.notes linearly for the first entry
     * whose chapterNo equals info.section; the header is empty when no entry matches or when the
     * index is outside 1..pageCount (for example page 0).
     */
    private void setChapterTitle(TextView headerView, int pageIndex)
    {
        if(pageIndex > 0 && pageIndex <= pageCount)
        {
            ChapterInfo info = EpubPageFacade.getInstance().rangeForPageIndex(pageIndex);
            String title = "";
            int size = viewState.notes.size();
            for(int i = 0; i < size; i++)
            {
                ChapterTitle ct = viewState.notes.get(i);
                if(ct.chapterNo == info.section)
                {
                    title = ct.title;
                    break;
                }
            }

            headerView.setText(title);
        }
        else
        {
            headerView.setText("");
        }
    }

    /**
     * URL links go to activity.openUrl; internal links jump only when EpubPageFacade accepts the
     * chapter number as a valid section, and are otherwise ignored.
     */
    private void handleLink(LinkValue linkMap)
    {
        if(linkMap.m_bIsUrl)
        {
            activity.openUrl(linkMap.src);
        }
        else
        {
            if(EpubPageFacade.getInstance().isValidSection(linkMap.m_nChapterNum))
            {
                activity.openSection(linkMap.m_nChapterNum);
            }
        }
    }

    /**
     * Unlike the header, no range check is made on pageIndex; the text is "offset/total", for
     * example "12/240", and is blank when the offset falls outside 1..total.
     */
    private void setPageNumber(TextView numberView, int pageIndex)
    {
        ChapterInfo info = EpubPageFacade.getInstance().rangeForPageIndex(pageIndex);
        int pageNumber = EpubPageFacade.getInstance().getPageOffset(info);
        int totalPageCount = EpubPageFacade.getInstance().getTotalPageCount();
        if(pageNumber > 0 && pageNumber <= totalPageCount)
        {
            String text = String.format(Locale.getDefault(), "%d/%d", pageNumber, totalPageCount);
            numberView.setText(text);
        }
        else
        {
            numberView.setText("");
        }
    }

    private void showPageIfReady()
    {
        if(activity.pageReady)
        {
            setupPage();
        }
    }

    private void initPageIndex()
    {
        Bundle args = getArguments();
        if(args != null)
        {
            position = args.getInt("position");
        }
        else
        {
            position = 0;
        }
        // The right page is always the one after the left: if getSpreadPages yields 5 at index 0,
        // the spread shows pages 5 and 6.
        leftPageIndex = SpreadPager.getSpreadPages(viewState.nightMode, viewState.reversed, position)[0];
        rightPageIndex = leftPageIndex + 1;
        pageCount = EpubPageFacade.getInstance().getCurrentPage();
    }

    /**
     * layoutPages makes the progress bars visible before loadPages starts the task whose
     * onPostExecute hides them again; the trial overlay and listener are set up before rendering
     * begins.
     */
    private void setupPage()
    {
        applyBackground();
        layoutPages();
        trialConfirmButton.setOnClickListener(this);
        activity.pageListeners.register(position, this);
        updateTrialView();
        loadPages();
        updateHeaders();
        updateFooters();
    }

    /**
     * In single-page mode only the left header is written, and the right header keeps whatever
     * text it had.
     */
    private void updateHeaders()
    {
        if(viewState.nightMode)
        {
            setChapterTitle(leftHeader, leftPageIndex);
            setChapterTitle(rightHeader, rightPageIndex);
        }
        else
        {
            setChapterTitle(leftHeader, leftPageIndex);
        }
    }

    /**
     * When footers are hidden, nothing is written, so earlier text stays in the views.
     */
    private void updateFooters()
    {
        if(activity.isFooterVisible())
        {
            if(viewState.nightMode)
            {
                setPageNumber(leftFooter, leftPageIndex);
                setPageNumber(rightFooter, rightPageIndex);
            }
            else
            {
                setPageNumber(leftFooter, leftPageIndex);
            }
        }
    }

    private void applyBackground()
    {
        // With transparentBackground the colour parses to fully transparent; otherwise
        // Color.parseColor throws IllegalArgumentException if backgroundColor is not a valid
        // colour string.
        String color = activity.transparentBackground ? "#00000000" : viewState.backgroundColor;

        if(viewState.nightMode)
        {
            rightImage.setBackgroundColor(Color.parseColor(color));
        }

        leftImage.setBackgroundColor(Color.parseColor(color));
        trialLayout.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * The overlay covers the half of the spread that holds the last page, or the whole width in
     * single-page mode; for example, with columnCount 1200 and the last page on the right, it gets
     * width 600 and leftMargin 600.
     */
    private void updateTrialLayout()
    {
        RelativeLayout.LayoutParams trialLp = (RelativeLayout.LayoutParams) trialLayout.getLayoutParams();
        if(viewState.nightMode)
        {
            int lastPage = EpubPageFacade.getInstance().getLastPage();
            if(lastPage > 0 && lastPage == leftPageIndex)
            {
                trialLp.leftMargin = 0;
                trialLp.topMargin = 0;
                trialLp.width = viewState.columnCount / 2;
                trialLp.height = viewState.highlightIndex;
            }
            else
            {
                trialLp.leftMargin = viewState.columnCount / 2;
                trialLp.topMargin = 0;
                trialLp.width = viewState.columnCount / 2;
                trialLp.height = viewState.highlightIndex;
            }
        }
        else
        {
            trialLp.leftMargin = 0;
            trialLp.topMargin = 0;
            trialLp.width = viewState.columnCount;
            trialLp.height = viewState.highlightIndex;
        }
    }

    /**
     * The overlay appears only for restricted books whose last page lies on this spread;
     * accessType 2 sets login text, 3 sets buy text, and any other value shows the overlay with
     * its existing text.
     */
    private void updateTrialView()
    {
        if(viewState.restricted && isTrialPageVisible())
        {
            updateTrialLayout();

            if(viewState.bookInfo.accessType == 2)
            {
                trialMessage.setText(getResources().getString(R.string.sts_12008));
                trialConfirmButton.setText(getResources().getString(R.string.sts_12006));
                trialConfirmButton.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
            }
            else if(viewState.bookInfo.accessType == 3)
            {
                trialMessage.setText(getResources().getString(R.string.sts_13014));
                trialConfirmButton.setText(getResources().getString(R.string.sts_13011));
                trialConfirmButton.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_buy_button_background));
            }

            trialLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            trialLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive last page counts. For example, with lastPage 8 and leftPageIndex 7, the
     * result is true in two-page mode (8 == 7 + 1) but false in single-page mode.
     */
    private boolean isTrialPageVisible()
    {
        int lastPage = EpubPageFacade.getInstance().getLastPage();
        if(lastPage > 0)
        {
            if(viewState.nightMode)
            {
                if(lastPage == leftPageIndex || lastPage == leftPageIndex + 1)
                {
                    return true;
                }
            }
            else
            {
                if(lastPage == leftPageIndex)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCurrentPage()
    {
        int currentPage = activity.getCurrentPage();
        return currentPage == position;
    }

    /**
     * Records the touch coordinates and returns false, so the event is not consumed and continues
     * to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        touchX = event.getX();
        touchY = event.getY();
        return false;
    }

    /**
     * In two-page mode an index equal to leftPageIndex + 1 toggles the right icon, and any other
     * index toggles the left one; single-page mode always uses the left icon. INVISIBLE keeps the
     * icon's layout space.
     */
    @Override
    public void setBookmarkVisible(int pageIndex, boolean isVisible)
    {
        if(viewState.nightMode)
        {
            if(leftPageIndex + 1 == pageIndex)
            {
                if(rightBookmark != null)
                {
                    if(isVisible)
                    {
                        rightBookmark.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rightBookmark.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else
            {
                if(isVisible)
                {
                    leftBookmark.setVisibility(View.VISIBLE);
                }
                else
                {
                    leftBookmark.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            if(isVisible)
            {
                leftBookmark.setVisibility(View.VISIBLE);
            }
            else
            {
                leftBookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only the footers are refreshed on a page update; headers, bitmaps and the overlay are left
     * as they are.
     */
    @Override
    public void onPageUpdated()
    {
        updateFooters();
    }

    /**
     * Places the page container at chapterIndex/pageOffset with size columnCount x highlightIndex,
     * then splits that width in two-page mode so each image and its centred progress bar occupy
     * one half.
     */
    protected void layoutPages()
    {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageImageLayout.getLayoutParams();
        lp.leftMargin = viewState.chapterIndex;
        lp.topMargin = viewState.pageOffset;
        lp.width = viewState.columnCount;
        lp.height = viewState.highlightIndex;

        if(viewState.nightMode)
        {
            int width = viewState.columnCount / 2;

            //left
            RelativeLayout.LayoutParams leftLp = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            leftLp.leftMargin = 0;
            leftLp.topMargin = 0;
            leftLp.width = width;
            leftLp.height = viewState.highlightIndex;

            //right
            if(rightImage != null)
            {
                RelativeLayout.LayoutParams rightLp = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
                rightLp.leftMargin = width;
                rightLp.topMargin = 0;
                rightLp.width = width;
                rightLp.height = viewState.highlightIndex;
            }

            //progressBar
            RelativeLayout.LayoutParams leftPb = (RelativeLayout.LayoutParams) progressBarLeft.getLayoutParams();
            // Centres each bar in its half: with width 600 and a bar 100 wide, the left bar gets
            // margin 250 and the right bar 250 + 600 = 850.
            leftPb.leftMargin = (width - leftPb.width) / 2;
            leftPb.topMargin = (viewState.highlightIndex - leftPb.height) / 2;
            showProgress(progressBarLeft);

            if(progressBarRight != null)
            {
                RelativeLayout.LayoutParams rightPb = (RelativeLayout.LayoutParams) progressBarRight.getLayoutParams();
                rightPb.leftMargin = (width - rightPb.width) / 2 + width;
                rightPb.topMargin = (viewState.highlightIndex - rightPb.height) / 2;
                showProgress(progressBarRight);
            }

            //bookmark
            leftBookmark.setTranslationX(getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            if(rightBookmark != null)
            {
                // Mirrors the left icon's offset, measured from the full spread width instead of
                // from the left edge.
                rightBookmark.setTranslationX(viewState.columnCount - getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            }

            //page number
            RelativeLayout.LayoutParams leftFotterlp = (RelativeLayout.LayoutParams) leftFooter.getLayoutParams();
            // Each footer is centred in its half using the page-number width dimension, with the
            // right one shifted by one half width.
            leftFotterlp.leftMargin = (width - (int)getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2 ;

            RelativeLayout.LayoutParams rightFotterlp = (RelativeLayout.LayoutParams) rightFooter.getLayoutParams();
            rightFotterlp.leftMargin = width + (width - (int)getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2 ;
        }
        else
        {
            RelativeLayout.LayoutParams leftLp = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            leftLp.leftMargin = 0;
            leftLp.topMargin = 0;
            leftLp.width = viewState.columnCount;
            leftLp.height = viewState.highlightIndex;

            //progressBar
            RelativeLayout.LayoutParams leftPb = (RelativeLayout.LayoutParams) progressBarLeft.getLayoutParams();
            leftPb.leftMargin = (viewState.columnCount - leftPb.width) / 2;
            leftPb.topMargin = (viewState.highlightIndex - leftPb.height) / 2;
            showProgress(progressBarLeft);

            // In single-page mode the bookmark sits 40 pixels in from the right edge of the full
            // width.
            leftBookmark.setTranslationX(viewState.columnCount - 40);
        }
    }

    protected void showProgress(ProgressBar progressBar)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress(ProgressBar progressBar)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The coordinates must be in screen space, because the button's position comes from
     * getLocationOnScreen; points exactly on an edge count as misses.
     */
    @Override
    public boolean isTouchOnTrialButton(float x, float y)
    {
        int[] location = new int[2];
        trialConfirmButton.getLocationOnScreen(location);
        float button_x = location[0];
        float button_y = location[1];
        float button_w = trialConfirmButton.getWidth();
        float button_h = trialConfirmButton.getHeight();

        return x > button_x && x < button_x + button_w && y > button_y && y < button_y + button_h;
    }

    /**
     * Works only on the current page. It tests left-page links, then left-page images, then, in
     * two-page mode, the right page with x shifted by half the width, and stops at the first hit.
     * A restricted book's last page is skipped so taps on the trial overlay do not follow links.
     */
    @Override
    public boolean hitTestLinks(float x, float y)
    {
        if(isCurrentPage())
        {
            int lastPage = EpubPageFacade.getInstance().getLastPage();
            if(viewState.restricted && lastPage == leftPageIndex)
            {
                // do nothing
            }
            else
            {
                for(int i = 0; i < leftLinks.size(); i++)
                {
                    LinkValue linkMap = leftLinks.get(i);
                    if(x > linkMap.m_fLeft && x < linkMap.m_fLeft + linkMap.m_fWidth
                            && y > linkMap.m_fTop && y < linkMap.m_fTop + linkMap.m_fHeight)
                    {
                        handleLink(linkMap);
                        return true;
                    }
                }
                for(int i = 0; i < leftImages.size(); i++)
                {
                    ImageValue.EpubImage m = leftImages.get(i);
                    if(x > m.x0 && x < m.x1 && y > m.y0 && y < m.y1)
                    {
                        // The image number passed on is the image's position in leftImages,
                        // matching the order the renderer reported.
                        openImage(leftPageIndex, m.width, m.height, i);
                        return true;
                    }
                }
            }
            if(viewState.nightMode)
            {
                if(viewState.restricted && lastPage == leftPageIndex + 1)
                {
                    // do nothing
                }
                else
                {
                    int halfColumnWidth = viewState.columnCount / 2;
                    for(int i = 0; i < rightLinks.size(); i++)
                    {
                        LinkValue linkMap = rightLinks.get(i);
                        // Right-page rectangles are relative to their own page: with
                        // halfColumnWidth 600, a link at m_fLeft 100 and width 50 is hit for x
                        // between 700 and 750.
                        if(x > linkMap.m_fLeft + halfColumnWidth && x < linkMap.m_fLeft + halfColumnWidth + linkMap.m_fWidth
                                && y > linkMap.m_fTop && y < linkMap.m_fTop + linkMap.m_fHeight)
                        {
                            handleLink(linkMap);
                            return true;
                        }
                    }
                    for(int i = 0; i < rightImages.size(); i++)
                    {
                        ImageValue.EpubImage m = rightImages.get(i);
                        if(x > m.x0 + halfColumnWidth && x < m.x1 + halfColumnWidth && y > m.y0 && y < m.y1)
                        {
                            openImage(leftPageIndex + 1, m.width, m.height, i);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void goToLogin()
    {
        activity.showLogin(true);
    }

    private void goToBuy()
    {
        activity.buyBook(viewState);
    }

    /**
     * Cancelling first keeps an older task from delivering results after a newer one has been
     * started.
     */
    public void loadPages()
    {
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new PageImageTask();
        loadTask.executeOnExecutor(VVPApplication.instance.executor);
    }

    /**
     * A finished task is left alone; one still running or queued is cancelled. Both image views
     * are recycled either way.
     */
    public void releaseImages()
    {
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        RecycleUtil.recycleImageView(leftImage);
        RecycleUtil.recycleImageView(rightImage);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_trial_view_confirm:
                // The button acts only while the overlay applies to this spread and the spread is
                // the pager's current page; accessType 2 leads to login, 3 leads to purchase.
                if(isTrialPageVisible() && isCurrentPage())
                {
                    if(viewState.restricted && viewState.bookInfo.accessType == 2)
                    {
                        goToLogin();
                    }
                    else if(viewState.restricted && viewState.bookInfo.accessType == 3)
                    {
                        goToBuy();
                    }
                }
                break;
        }
    }

    /**
     * Renders the spread's bitmaps off the UI thread into its own private lists, then publishes
     * lists and bitmaps to the fragment on the UI thread in onPostExecute.
     */
    class PageImageTask extends AsyncTask<Void, Void, Bitmap[]>
    {

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        /**
         * A null bitmap means the page was not rendered, so the view is recycled instead of
         * keeping an older page image.
         */
        private void setPageImage(ImageView img0, Bitmap bm)
        {
            if(img0 != null)
            {
                if(bm != null)
                {
                    img0.setScaleType(ImageView.ScaleType.FIT_XY);
                    img0.setImageBitmap(bm);
                }
                else
                {
                    RecycleUtil.recycleImageView(img0);
                }
            }
        }

        // Filled on the executor thread, and handed to the page on the UI thread, where hit testing
        // reads them.
        private final ArrayList<LinkValue> pageLeftLinks = new ArrayList<>();
        private final ArrayList<LinkValue> pageRightLinks = new ArrayList<>();
        private final ArrayList<ImageValue.EpubImage> pageLeftImages = new ArrayList<>();
        private final ArrayList<ImageValue.EpubImage> pageRightImages = new ArrayList<>();

        /**
         * Each in-range page index is rendered with its links written straight into the task's
         * lists and its images collected via an ImageValue. The result always has two slots, and
         * the second stays null in single-page mode or when the index is out of range.
         */
        private Bitmap[] loadPageBitmaps()
        {
            ImageValue leftImg = new ImageValue();
            ImageValue rightImg = new ImageValue();

            Bitmap bitmap0 = null;
            Bitmap bitmap1 = null;
            EpubPageFacade instance = EpubPageFacade.getInstance();
            if(viewState.nightMode)
            {
                bitmap0 = leftPageIndex > 0 && leftPageIndex <= pageCount ? instance.renderPageWithLinks(leftPageIndex, pageLeftLinks, leftImg) : null;
                bitmap1 = rightPageIndex > 0 && rightPageIndex <= pageCount ? instance.renderPageWithLinks(rightPageIndex, pageRightLinks, rightImg) : null;
            }
            else
            {
                bitmap0 = leftPageIndex > 0 && leftPageIndex <= pageCount ? instance.renderPageWithLinks(leftPageIndex, pageLeftLinks, leftImg) : null;
            }

            if(!leftImg.imglist.isEmpty())
            {
                pageLeftImages.addAll(leftImg.imglist);
            }
            if(!rightImg.imglist.isEmpty())
            {
                pageRightImages.addAll(rightImg.imglist);
            }
            return new Bitmap[] { bitmap0, bitmap1 };
        }

        @Override
        protected void onCancelled(Bitmap[] result)
        {
            super.onCancelled(result);
        }

        @Override
        protected Bitmap[] doInBackground(Void... params)
        {
            // A task cancelled before it starts returns null and renders nothing.
            if(isCancelled())
            {
                return null;
            }
            return loadPageBitmaps();
        }

        @Override
        protected void onPostExecute(Bitmap[] result)
        {
            super.onPostExecute(result);
            // Cleared first so a later loadPages or releaseImages does not act on this completed
            // task.
            loadTask = null;

            if(isCancelled())
            {
                return;
            }
            // The link and image lists are published even when result is null, replacing the
            // previous spread's hit areas.
            leftLinks = pageLeftLinks;
            rightLinks = pageRightLinks;
            leftImages = pageLeftImages;
            rightImages = pageRightImages;

            if(result != null)
            {
                if(viewState.nightMode)
                {
                    // loadPageBitmaps always returns two slots, so this length check only matters
                    // for a result produced elsewhere.
                    if(result.length == 2)
                    {
                        setPageImage(leftImage, result[0]);
                        setPageImage(rightImage, result[1]);
                        hideProgress(progressBarLeft);
                        hideProgress(progressBarRight);
                    }
                }
                else
                {
                    setPageImage(leftImage, result[0]);
                    hideProgress(progressBarLeft);
                }
            }
        }
    }
}
