/*
 * Shows a course's lessons in a RecyclerView and keeps their rows in step with download news.
 * Course, book, detail-page flag and current lesson arrive as arguments built by newInstance. They
 * are read in onCreate, may be replaced by saved state in onCreateView, and are written back in
 * onSaveInstanceState. onCreate registers a broadcast receiver and an EventBus subscriber; both
 * turn download updates into ViewerUtils calls that pass this fragment along, and onDestroy
 * unregisters both. The back button and the adapter reach the host through the ResourceListener
 * given to setListener.
 */
package com.bravano.vvportal.multimedia.fragment2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.ResourceListener;
import com.bravano.vvportal.bookops.ViewerUtils;
import com.bravano.vvportal.adapter.CourseMenuAdapter;
import com.bravano.vvportal.fragment.base.RvPositionFragment;
import com.bravano.vvportal.media.state.MediaPosition;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.ViewerLocation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lesson list for a course. It listens for lesson download broadcasts and download-finished
 * events. On the detail page it hides its header; otherwise it shows the course title and scrolls
 * to the current lesson.
 */
public class PlaylistFragment extends RvPositionFragment implements View.OnClickListener, CourseMenuAdapter.OnLoadedListener {

    /**
     * Each key is used both in the arguments Bundle and in the saved-state Bundle, so the two
     * restore paths read the same entries.
     */
    private static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    private static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";
    private static final String KEY_IS_DETAIL_PAGE = "KEY_IS_DETAIL_PAGE";
    private static final String KEY_CURRENT_LESSON_POS = "KEY_CURRENT_LESSON_POS";
    /**
     * Course being listed; its id filters download broadcasts, and its name fills the title when
     * this is not the detail page.
     */
    private BookCatalog courseData;
    private Context context;
    private BookItem bookData;

    private View backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private CourseMenuAdapter adapter;
    /**
     * Page index of the current lesson, or -1 when neither Bundle carried one; scrollToLesson
     * updates it, so saved state keeps the latest lesson.
     */
    private int lessonPos;
    private boolean isDetailPage;
    private View headerView;

    /**
     * Created in onCreate and unregistered in onDestroy, so the same instance is used for both
     * calls.
     */
    private DownloadReceiver receiver;

    /**
     * Packs all four values into the arguments; readArguments unpacks them in onCreate.
     */
    public static PlaylistFragment newInstance(BookCatalog course, BookItem bookData, int lessonPos, boolean isDetailPage) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_COURSE_DATA, course);
        bundle.putSerializable(KEY_BOOK_DATA, bookData);
        bundle.putBoolean(KEY_IS_DETAIL_PAGE, isDetailPage);
        bundle.putInt(KEY_CURRENT_LESSON_POS, lessonPos);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Both helpers hand the lesson id and this fragment to ViewerUtils; the state-code path gets
     * only the course, while the progress path also gets the book.
     */
    private void openLesson(int lessonID, int state) {
        ViewerUtils.updatePlaybackState(lessonID, state, courseData, this);
    }

    private void openBookLesson(int lessonID, int progress) {
        ViewerUtils.updatePlaybackProgress(lessonID, progress, bookData, courseData, this);
    }

    /**
     * Runs from onCreate. A missing Bundle leaves every field at its default, and a missing lesson
     * position becomes -1.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            courseData = (BookCatalog) bundle.getSerializable(KEY_COURSE_DATA);
            bookData = (BookItem) bundle.getSerializable(KEY_BOOK_DATA);
            isDetailPage = bundle.getBoolean(KEY_IS_DETAIL_PAGE);
            lessonPos = bundle.getInt(KEY_CURRENT_LESSON_POS, -1);
        }
    }

    /**
     * Runs in onCreateView, after readArguments has filled the fields; on recreation it overwrites
     * them with what onSaveInstanceState wrote, and with a null Bundle it changes nothing.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            courseData = (BookCatalog) savedInstanceState.getSerializable(KEY_COURSE_DATA);
            bookData = (BookItem) savedInstanceState.getSerializable(KEY_BOOK_DATA);
            isDetailPage = savedInstanceState.getBoolean(KEY_IS_DETAIL_PAGE);
            lessonPos = savedInstanceState.getInt(KEY_CURRENT_LESSON_POS, -1);
        }
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.btn_multimedia_playlist_back);
        titleView = (TextView) view.findViewById(R.id.tv_multimedia_playlist_title);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_multimedia_playlist);
        headerView = view.findViewById(R.id.rl_multimedia_playlist_header);
    }

    /**
     * Needs bindViews to have run first and, outside the detail page, a non-null courseData for
     * the title. The adapter takes the listener value held at this moment, so setListener must
     * come before the view is created for the adapter to see it.
     */
    private void setupViews() {
        backButton.setOnClickListener(this);
        if (isDetailPage) {
            headerView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            titleView.setText(courseData.name);
        }
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CourseMenuAdapter(context, bookData, courseData, isDetailPage, listener, this);
        // With change animations off, notifyItemChanged (as used by refreshLesson) redraws a row
        // in place instead of cross-fading it.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);

        // Every scroll hands the first visible row to the base class through setRvPosition.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    setRvPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        // Posted so the lesson is selected once the RecyclerView is attached; the detail page
        // skips this step.
        if (!isDetailPage) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToLesson(lessonPos);
                }
            });
        }

        // Posted after the lesson selection, so it runs second and the final scroll goes to
        // getRvPosition() rather than to the lesson row.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(getRvPosition());
            }
        });

    }

    /**
     * Covers exactly the five actions DownloadReceiver maps; registration goes through
     * BroadcastSender, and onDestroy unregisters the same receiver there.
     */
    private void registerReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        BroadcastSender.registerReceiver(receiver, filter);
    }

    /**
     * Returns the adapter's own list, not a copy, so callers see and change the live rows; this
     * works only after onCreateView has built the adapter.
     */
    public ArrayList<ViewerLocation> getLessons() {
        return adapter.items;
    }

    /**
     * findIndexByPage turns the page index into an adapter position and prevIndex gives a second
     * index, and the adapter moves the selection between the two. Storing pageIndex in lessonPos
     * lets onSaveInstanceState keep the newest lesson. Needs the adapter to exist.
     */
    public void scrollToLesson(int pageIndex) {
        int position = ViewerUtils.findIndexByPage(adapter.items, pageIndex);
        int previousPos = ViewerUtils.prevIndex(pageIndex);
        adapter.selectLesson(previousPos, position);
        this.lessonPos = pageIndex;
    }

    /**
     * The context kept here feeds the layout manager and the adapter in setupViews.
     */
    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
    }

    /**
     * A null argument keeps the fragment's previous value, but the adapter receives both arguments
     * as passed, nulls included. Before onCreateView there is no adapter, so only the fields
     * change.
     */
    public void setData(BookItem bookItem, BookCatalog bookCatalog) {
        if (bookItem != null)
            this.bookData = bookItem;
        if (bookCatalog != null)
            this.courseData = bookCatalog;
        if (adapter != null)
            adapter.setData(bookItem, bookCatalog);
    }

    /**
     * Given to the adapter and used by the back button; onDestroy sets it to null.
     */
    private ResourceListener listener;

    public void setListener(ResourceListener listener) {
        this.listener = listener;
    }


    private Handler handler;

    private LinearLayoutManager layoutManager;

    /**
     * Called by the adapter through OnLoadedListener. When the item count exceeds the last visible
     * index, it scrolls one row further; for example, with 10 items and row 6 last visible, it
     * scrolls to row 7.
     */
    @Override
    public void onLoaded() {
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (adapter.items.size() > lastVisibleItem) {
            recyclerView.scrollToPosition(lastVisibleItem + 1);
        }
    }

    /**
     * Takes an adapter position and rebinds only that row.
     */
    public void refreshLesson(int lessonPosition) {
        adapter.notifyItemChanged(lessonPosition);
    }

    /**
     * The back button closes the menu through the listener, and does nothing once the listener has
     * been cleared.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_multimedia_playlist_back) {
            if (listener != null) {
                listener.closeMenu();
            }
        }
    }

    /**
     * Arguments are read before the receiver and EventBus are registered, so courseData is already
     * set when the first broadcast or event arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        registerReceiver();
        EventBus.getDefault().register(this);
        handler = new Handler();
    }

    /**
     * Writes the current field values under the same keys that restoreState reads, including any
     * lessonPos that scrollToLesson changed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_COURSE_DATA, courseData);
        outState.putSerializable(KEY_BOOK_DATA, bookData);
        outState.putSerializable(KEY_IS_DETAIL_PAGE, isDetailPage);
        outState.putInt(KEY_CURRENT_LESSON_POS, lessonPos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_playlist, container, false);
        restoreState(savedInstanceState);
        bindViews(view);
        setupViews();
        return view;
    }

    /**
     * Undoes every registration from onCreate and drops anything still queued on the handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
        handler.removeCallbacksAndMessages(null);
        BroadcastSender.unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. For an event that matches this course, the lesson's progress
     * is set to 100 first and its state code to 3 after.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonDownloadOK(MediaPosition position) {
        if (MediaPosition.isMatch(position, courseData)) {
            openBookLesson(position.memberId, 100);
            openLesson(position.memberId, 3);
        }
    }

    /**
     * Ignores a broadcast if no course is loaded, if the course id or lesson number is missing
     * (both default to -1), or if the course id is for another course.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int courseID = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonID = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            if (courseID != -1 && courseData != null && courseID == courseData.id && lessonID != -1) {
                // The action first becomes a local code from 0 to 4, and each code then picks a
                // ViewerUtils call; for example, lesson_download_stop gives code 1, which calls
                // openLesson(lessonID, 2). Any other action keeps -1, and nothing happens.
                int state = -1;
                switch (action) {
                    case "lesson_download_start":
                        state = 0;
                        break;
                    case "lesson_download_stop":
                        state = 1;
                        break;
                    case "lesson_download_error":
                        state = 2;
                        break;
                    case "lesson_download_update_progress":
                        state = 3;
                        break;
                    case "lesson_download_wait":
                        state = 4;
                        break;
                }

                switch (state) {
                    case 0:
                        openLesson(lessonID, 1);
                        break;
                    case 1:
                        openLesson(lessonID, 2);
                        break;
                    case 2:
                        openLesson(lessonID, 5);
                        break;
                    case 3:
                        // Progress comes from the intent, or 0 when absent, and goes through the
                        // progress path instead of a state code.
                        int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                        openBookLesson(lessonID, progress);
                        break;
                    case 4:
                        openLesson(lessonID, 4);
                        break;
                }
            }
        }
    }
}
