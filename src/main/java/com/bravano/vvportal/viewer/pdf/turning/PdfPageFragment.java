/*
 * Builds one pager position's page: inside a RelativeLayout it places one or two page images, from
 * BookState's page area, then bookmark marks, then one link view per media item. Once its view
 * exists it registers with the parent BookTurningFragment's pageViewManager under its left page
 * and loads that page. From then on the turning fragment calls it through PageView: taps as screen
 * points, link playback and lifecycle, bookmark visibility and zoom. A zoom scales the whole
 * container from its top-left corner, and 300 ms after the zoom settles a sharp image of the
 * visible region is laid over the page images. From onCreate to onDestroy it listens on EventBus
 * and passes question events to PdfQuestionUtil.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.RecycleUtil;
import com.bravano.vvportal.util2.PageLayoutUtil;
import com.bravano.vvportal.viewer.audio.BookTurningFragment;
import com.bravano.vvportal.viewer.audio.PageImageFragment;
import com.bravano.vvportal.viewer.pdf.PdfQuestionUtil;
import com.bravano.vvportal.viewer.pdf.event.LinkPageEvent;
import com.bravano.vvportal.viewer.pdf.event.QuestionStateChangedEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.MediaControlView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.PdfLinkView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.questionbank.event.QuestionPlayStateEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionViewRecycleEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The page, or landscape spread, at one pager position: its page images, its link views and the
 * bookmark marks. It registers with the BookTurningFragment under its left page, which hands it
 * the taps, the zoom and the media of its pages.
 */
public class PdfPageFragment extends PageImageFragment implements BookTurningFragment.PageView {
    /**
     * Argument key for the pager position, kept in the arguments so a fragment rebuilt by the
     * state pager adapter gets it back.
     */
    private static final String KEY_POSITION = "KEY_PAGE_POSITION";

    private int position;
    /**
     * Keeps the page from being put into pageViewManager twice; onDestroyView and destroy clear it
     * so register() works again on the next view.
     */
    private boolean registered;
    /**
     * In the order the views were added to the container, which is also their drawing order, so
     * the last one is on top.
     */
    private final ArrayList<MediaControlView> linkViews = new ArrayList<>();
    /**
     * Index 0 is the left (or only) page's mark, index 1 the right page's; index 1 stays null
     * unless a spread is shown.
     */
    private final ImageView[] marks = new ImageView[2];
    private ImageView zoomedView;
    /**
     * The last zoom applied, kept so moveFocus can keep the scale and renderZoomed can work out
     * what is on screen.
     */
    private float zoomScale = 1;
    private float zoomX;
    private float zoomY;
    /**
     * Runs the delayed sharp render on the thread that created the fragment; pending runs are
     * dropped when the view or page is destroyed.
     */
    private final Handler handler = new Handler();
    private final Runnable zoomRender = new Runnable() {
        @Override
        public void run() {
            renderZoomed();
        }
    };

    public static PdfPageFragment newInstance(int position) {
        PdfPageFragment fragment = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        // onAttach runs before onCreate, so book is set before onCreate reads its page modes.
        book = activity.bookState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(KEY_POSITION);
        // Element 0 of the pair is the left page, the key this fragment is registered under and
        // the page compared in setPageVisible.
        currentPage = PageLayoutUtil.getPagePair(DisplayUtil.isLandscape(), book.singlePageMode, book.layoutMode, position)[0];
        EventBus.getDefault().register(this);
    }

    private boolean isSpread() {
        // Same test as BookState.setPageSize, so pageWidth then covers both halves of the spread.
        return DisplayUtil.isLandscape() && !book.singlePageMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new RelativeLayout(getActivity());
        // With a spread 1600 wide each half is 800: the left image starts at pageLeft, the right
        // one at pageLeft + 800, and the marks end at pageLeft + 800 and pageLeft + 1600.
        float width = isSpread() ? book.pageWidth / 2 : book.pageWidth;
        leftView = addImage(book.pageLeft, book.pageTop, width, book.pageHeight);
        if (isSpread()) {
            rightView = addImage(book.pageLeft + width, book.pageTop, width, book.pageHeight);
            marks[1] = addMark(book.pageLeft + 2 * width);
        }
        marks[0] = addMark(book.pageLeft + width);
        // Only after the container is built, because register() loads the page into the images.
        register();
        return container;
    }

    private ImageView addImage(float left, float top, float width, float height) {
        ImageView view = new ImageView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.setMargins((int) left, (int) top, 0, 0);
        container.addView(view, params);
        return view;
    }

    // A bookmark mark at the top right corner of a page that ends at x.
    private ImageView addMark(float x) {
        ImageView mark = new ImageView(getActivity());
        mark.setImageResource(R.drawable.viewer_page_bookmark);
        int size = getResources().getDimensionPixelSize(R.dimen.viewer_page_bookmark_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // The mark's right edge lines up with the page's right edge and its top with the page top.
        params.setMargins((int) x - size, (int) book.pageTop, 0, 0);
        mark.setVisibility(View.INVISIBLE);
        container.addView(mark, params);
        return mark;
    }

    private void register() {
        // The parent or its manager may not exist yet; the page then registers when it is next
        // shown.
        BookTurningFragment turning = (BookTurningFragment) getParentFragment();
        if (!registered && turning != null && turning.pageViewManager != null) {
            turning.pageViewManager.putPageView(currentPage, this);
            registered = true;
            loadCurrentPage();
        }
    }

    // A page that was let go while it stayed in the pager comes back when it is shown again.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && container != null) {
            register();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops any pending sharp render so it does not run after the view is gone.
        handler.removeCallbacksAndMessages(null);
        // Passing null keeps no link: every link view is paused and removed.
        removeLinks(null);
        registered = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Question links: the page asks its links' state when shown, and follows checks and answers.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkPage(LinkPageEvent event) {
        // dispatchLinks gets the pager position, whereas refreshLinks below gets the left page
        // number.
        PdfQuestionUtil.dispatchLinks(position, event, new ArrayList<>(linkViews), book);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionStateChanged(QuestionStateChangedEvent event) {
        PdfQuestionUtil.refreshLinks(currentPage, event, new ArrayList<>(linkViews), book);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionRecycle(QuestionViewRecycleEvent event) {
        PdfQuestionUtil.recycleMatching(event, linkViews);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionPlayState(QuestionPlayStateEvent event) {
        PdfQuestionUtil.updateItemsByPage(event, new ArrayList<>(linkViews));
    }

    @Override
    public void setActive(boolean moving) {
        for (MediaControlView view : linkViews) {
            view.setDraggingStatus(moving);
        }
    }

    @Override
    public boolean onTouch(float x, float y) {
        // x and y are screen coordinates: the topmost visible link under the point is found first,
        // then its deepest clickable view, and the tap counts as taken only when performClick
        // returns true.
        MediaControlView link = findLinkAt(x, y);
        if (link != null) {
            View target = findClickable(link, x, y);
            return target != null && target.performClick();
        }
        return false;
    }

    @Override
    public boolean onLongTouch(float x, float y) {
        MediaControlView link = findLinkAt(x, y);
        // A long press goes to the link view itself, not to its children.
        return link != null && link.performLongClick();
    }

    private MediaControlView findLinkAt(float x, float y) {
        // Searched from the last added, the one drawn on top, so overlapping links go to the one
        // the user sees.
        for (int i = linkViews.size() - 1; i >= 0; i--) {
            MediaControlView view = linkViews.get(i);
            if (view.getVisibility() == View.VISIBLE && view.hitTest(x, y)) {
                return view;
            }
        }
        return null;
    }

    // The deepest clickable view under the screen point, the link itself at last.
    private static View findClickable(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried topmost first, and a child is entered only if it contains the
            // point; when no descendant is clickable, the group itself is returned if it is
            // clickable.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && contains(child, x, y)) {
                    View found = findClickable(child, x, y);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return view.isClickable() ? view : null;
    }

    private static boolean contains(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // getWidth and getHeight are unscaled, so the scales of the view and all its ancestors,
        // the zoomed container included, are multiplied in: a child 100 pixels wide in a container
        // at scale 2 covers 200 screen pixels.
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            scaleX *= ((View) p).getScaleX();
            scaleY *= ((View) p).getScaleY();
        }
        return x >= location[0] && x < location[0] + view.getWidth() * scaleX
                && y >= location[1] && y < location[1] + view.getHeight() * scaleY;
    }

    @Override
    public void pause() {
        for (MediaControlView view : linkViews) {
            view.pause();
        }
    }

    // Lets the links take their messages again and blink once more.
    @Override
    public void resume() {
        for (MediaControlView view : linkViews) {
            view.hide();
            view.setup();
        }
    }

    @Override
    public void stop() {
        for (MediaControlView view : linkViews) {
            view.stop();
        }
    }

    @Override
    public void release() {
        for (MediaControlView view : linkViews) {
            view.reset();
        }
    }

    @Override
    public void startPlayback() {
        for (MediaControlView view : linkViews) {
            view.clear();
        }
    }

    @Override
    public void destroy() {
        // Unlike onDestroyView this also recycles the page images, while the fragment's view
        // stays.
        handler.removeCallbacksAndMessages(null);
        removeLinks(null);
        recycleImages();
        registered = false;
    }

    // The page is the one shown now, or its file has just come: a blank page shows its image
    // now, and its question links report their state.
    @Override
    public void resetPage() {
        if (showingPlaceholder) {
            loadCurrentPage();
        }
        PdfQuestionUtil.postPageChanged(currentPage, position);
    }

    @Override
    public void setPageVisible(int pageIndex, boolean isVisible) {
        // 0 when pageIndex is the left page, 1 when it is the page after it, -1 otherwise; with
        // currentPage 4, page 5 gives 1 and page 7 gives -1, which hides both marks. In
        // single-page mode marks[1] is null, so page 5 shows nothing.
        int half = pageIndex == currentPage ? 0 : pageIndex == currentPage + 1 ? 1 : -1;
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != null) {
                marks[i].setVisibility(isVisible && i == half ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    public void recycle() {
        for (MediaControlView view : linkViews) {
            view.recycle();
        }
    }

    /**
     * Shows the links of the left and right page; a link view kept from a page let go is taken
     * over for its item instead of a new one.
     */
    @Override
    public void setMediaState(MediaGroup leftGroup, MediaGroup rightGroup, MediaControlView linkView) {
        if (container == null) {
            return;
        }
        // The kept view stays in the container; it is added to linkViews again only if one of the
        // groups holds its item.
        removeLinks(linkView);
        addLinks(leftGroup, false, linkView);
        if (isSpread()) {
            addLinks(rightGroup, true, linkView);
        }
    }

    private void addLinks(MediaGroup group, boolean rightPage, MediaControlView kept) {
        if (group == null) {
            return;
        }
        for (MediaItem item : group.mediaList) {
            // The kept view is matched by its item and moved here from any other parent instead of
            // being rebuilt, so its playback carries on.
            if (kept != null && item.equals(kept.controller)) {
                if (kept.getParent() != container) {
                    if (kept.getParent() != null) {
                        ((ViewGroup) kept.getParent()).removeView(kept);
                    }
                    container.addView(kept);
                }
                linkViews.add(kept);
                continue;
            }
            PdfLinkView view = new PdfLinkView(activity);
            // Added with zero size; bind gets the page side and the container along with the item.
            container.addView(view, new RelativeLayout.LayoutParams(0, 0));
            view.bind(item, activity, book, rightPage, container);
            view.setup();
            linkViews.add(view);
        }
    }

    // Removes the link views, all but the kept one.
    private void removeLinks(MediaControlView kept) {
        for (MediaControlView view : linkViews) {
            if (view != kept) {
                view.pause();
                if (container != null) {
                    container.removeView(view);
                }
            }
        }
        linkViews.clear();
    }

    @Override
    public void detachPage() {
        for (MediaControlView view : linkViews) {
            view.refresh();
        }
    }

    @Override
    public RelativeLayout getLayout() {
        return container;
    }

    @Override
    public MediaControlView findPageMedia(MediaItem mediaItem) {
        for (MediaControlView view : linkViews) {
            // Views with no controller are skipped; the first match wins.
            if (view.controller != null && view.controller.equals(mediaItem)) {
                return view;
            }
        }
        return null;
    }

    // The page at its own size again.
    @Override
    public void refreshLayout() {
        // Scale 1 with no offset, which also drops the sharp rendering.
        scaleFocus(1, 0, 0);
    }

    @Override
    public void clearMedia(MediaItem mediaItem) {
        MediaControlView view = findPageMedia(mediaItem);
        if (view != null) {
            view.stop();
        }
    }

    @Override
    public void playMedia(MediaItem mediaItem, boolean isLongClick, LinkStyle linkStyle) {
        MediaControlView view = findPageMedia(mediaItem);
        if (view != null) {
            // Plays the view showing the item; nothing happens if this page has no such view.
            view.play();
        }
    }

    @Override
    public void moveFocus(float translateX, float translateY) {
        // Only the offset changes; the scale stays as last set.
        applyZoom(zoomScale, translateX, translateY);
    }

    @Override
    public void scaleFocus(float scale, float translateX, float translateY) {
        applyZoom(scale, translateX, translateY);
    }

    // The whole page, links included, is scaled from its top-left corner and moved.
    private void applyZoom(float scale, float translateX, float translateY) {
        // Stored even without a view, before the container check.
        zoomScale = scale;
        zoomX = translateX;
        zoomY = translateY;
        if (container == null) {
            return;
        }
        // Pivot at the top-left corner, matching ZoomFragment's model of scaling first and then
        // moving.
        container.setPivotX(0);
        container.setPivotY(0);
        container.setScaleX(scale);
        container.setScaleY(scale);
        container.setTranslationX(translateX);
        container.setTranslationY(translateY);
        // The sharp page part is drawn once the zoom has rested a moment.
        handler.removeCallbacks(zoomRender);
        // The sharp image no longer matches the new scale or offset.
        clearZoomed();
        if (scale > 1.01f) {
            // Each call pushes the render back, so during a pinch it runs only after 300 ms
            // without change; 1.01 is the same threshold ZoomFragment treats as unzoomed.
            handler.postDelayed(zoomRender, 300);
        }
    }

    // Moves the page up by offset pixels.
    @Override
    public void onPageOffset(int offset, int pageIndex) {
        if (container != null) {
            container.scrollTo(0, offset);
        }
    }

    @Override
    public void onPageZoom(int delta, int direction) {
        // Renders at once, without the delay.
        renderZoomed();
    }

    /**
     * Renders the part of the page now on screen at the zoom, so it stays sharp: in pixels of the
     * zoomed page, placed over the page images.
     */
    private void renderZoomed() {
        if (container == null || zoomScale <= 1.01f) {
            return;
        }
        // A container point x lands on screen at x * s + zoomX, so the visible part runs from
        // -zoomX / s to (width - zoomX) / s, clipped to the page area. With s 2, zoomX -400, width
        // 1000, pageLeft 100 and pageWidth 800, x0 is 200 and x1 is 700: 500 page units rendered
        // as 1000 pixels.
        float s = zoomScale;
        float x0 = Math.max(book.pageLeft, -zoomX / s);
        float y0 = Math.max(book.pageTop, -zoomY / s);
        float x1 = Math.min(book.pageLeft + book.pageWidth, (container.getWidth() - zoomX) / s);
        float y1 = Math.min(book.pageTop + book.pageHeight, (container.getHeight() - zoomY) / s);
        // Nothing of the page is on screen.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        // The values, all times s: the whole zoomed page size, the region's origin in the
        // container, its origin within the page, and its size.
        loadPages(new PageLoadListener() {
            @Override
            public void onPageRendered(int left, int top, int width, int height, Bitmap bitmap) {
                // The rendered position is in zoomed pixels; dividing by the scale gives container
                // coordinates, since the container itself is scaled.
                showZoomed(left / zoomScale, top / zoomScale, bitmap);
            }
        }, new int[]{(int) (book.pageWidth * s), (int) (book.pageHeight * s), (int) (x0 * s), (int) (y0 * s),
                (int) ((x0 - book.pageLeft) * s), (int) ((y0 - book.pageTop) * s), (int) ((x1 - x0) * s), (int) ((y1 - y0) * s)});
    }

    private void showZoomed(float left, float top, Bitmap bitmap) {
        clearZoomed();
        zoomedView = new ImageView(getActivity());
        zoomedView.setScaleType(ImageView.ScaleType.FIT_XY);
        zoomedView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Math.round(bitmap.getWidth() / zoomScale), Math.round(bitmap.getHeight() / zoomScale));
        params.setMargins(Math.round(left), Math.round(top), 0, 0);
        // Over the page images, under the marks and links.
        container.addView(zoomedView, rightView != null ? 2 : 1, params);
    }

    private void clearZoomed() {
        // A render still loading is cancelled before the old image goes.
        cancelRender();
        if (zoomedView != null) {
            container.removeView(zoomedView);
            // The bitmap is recycled along with the view, as the view is not used again.
            RecycleUtil.recycleImageView(zoomedView);
            zoomedView = null;
        }
    }

    @Override
    public void pauseAll() {
        pause();
    }
}
