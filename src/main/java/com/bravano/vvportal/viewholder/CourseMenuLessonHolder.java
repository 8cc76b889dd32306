/*
 * Draws one lesson row of a course menu and turns taps into ResourceListener calls. bind() takes
 * the MediaInfo at viewerLocation.groupId - 1 from the catalog's mediaList, sets padding, title
 * and duration, then calls updateState. updateState picks one show* method from the book's lock
 * result and the lesson's height field. Each show* method sets the visibility of the action icon
 * and text and stores actionState, which onClick later reads to choose between buy, login,
 * preview, pause, download or lesson selection. Every show* method ends in applyTitleColor, which
 * reads lesson, so a lesson must be bound first.
 */
package com.bravano.vvportal.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.ResourceListener;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.bookops.ViewerUtils;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.MediaInfo;
import com.bravano.vvportal.viewer.state.ViewerLocation;

public class CourseMenuLessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    // 点击按钮时执行的动作
    private static final int TRIGGER_NULL = 1;
    /**
     * Of these, only BUY and LOGIN act in preview mode. PAUSE and DOWNLOAD act only outside it,
     * and TRIGGER_NULL matches no branch in onClick, so the icon does nothing unless previewMode
     * sends the tap to the preview callback.
     */
    private static final int TRIGGER_PAUSE = 2;
    private static final int TRIGGER_DOWNLOAD = 3;
    private static final int TRIGGER_BUY = 5;
    private static final int TRIGGER_LOGIN = 6;

    private final ResourceListener listener;
    /**
     * When true, any tap that is not a buy or login request goes to onPreviewLessonClick instead
     * of pausing, downloading or selecting.
     */
    private final boolean previewMode;
    private final int layoutWidth;
    private final int layoutHeight;
    /**
     * Passed unchanged to BookViewUtils.setPaddingByMode on each successful bind.
     */
    private final int layoutPadding;

    /**
     * These are color resource ids, not resolved colors. setTextColor resolves them through the
     * application Resources. priceColor is used only by showLockedState.
     */
    private final int titleColor = R.color.text_news_title;
    private final int priceColor = R.color.text_ori_price;

    /**
     * Result of BookViewUtils.getButtonType for the bound book. Only 1 and 2 can lock a lesson,
     * and showLockedState turns 1 into TRIGGER_LOGIN and 2 into TRIGGER_BUY.
     */
    private int lockState;
    /**
     * Rewritten by whichever show* method updateState picks, so it describes the lesson from the
     * last bind that got past the index check.
     */
    private int actionState;

    private View rootView;
    private ImageView typeIcon;
    private ImageView actionIcon;
    private TextView actionText;
    private TextView nameText;
    private TextView durationText;
    private View bottomLine;

    private MediaInfo lesson;
    private BookItem book;

    public CourseMenuLessonHolder(View itemView, boolean previewMode, ResourceListener listener, int layoutWidth, int layoutHeight, int layoutPadding) {
        super(itemView);
        this.previewMode = previewMode;
        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
        this.layoutPadding = layoutPadding;
        this.listener = listener;
        bindViews(itemView);
        bindClickListeners();
    }

    private void setTypeIcon() {
        // rowIndex 2 gets the audio icon. Every other value, including 0, gets the video icon.
        if (lesson.rowIndex == 2) {
            typeIcon.setImageResource(R.mipmap.ic_course_menu_audio);
        } else {
            typeIcon.setImageResource(R.mipmap.ic_course_menu_video);
        }
    }

    private void setTypeIconSelected() {
        if (lesson.rowIndex == 2) {
            typeIcon.setImageResource(R.mipmap.ic_course_menu_audio_selected);
        } else {
            typeIcon.setImageResource(R.mipmap.ic_course_menu_video_selected);
        }
    }

    /**
     * Used for height 3. It hides both action views and sets TRIGGER_NULL whatever the rowIndex,
     * so the row offers no action. The download image is still assigned even though it is
     * invisible.
     */
    private void showDownloadState() {
        actionState = TRIGGER_NULL;
        actionIcon.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.INVISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
        applyTitleColor(titleColor);
    }


    /**
     * Fallback for any height value updateState does not match. rowIndex 2 rows get no action. All
     * other rows show the download icon without text and arm TRIGGER_DOWNLOAD.
     */
    private void showDownloadMode() {
        if (lesson.rowIndex == 2) {
            actionState = TRIGGER_NULL;
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            actionState = TRIGGER_DOWNLOAD;
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        }
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
        applyTitleColor(titleColor);
    }

    /**
     * The parameter shadows the field of the same name. When offsetY is 1 the lesson counts as
     * selected: blue text and the selected icon replace the given color, so a selected locked
     * lesson shows blue rather than priceColor.
     */
    private void applyTitleColor(int titleColor) {
        // 选中的课程标题显示蓝色
        if (lesson.offsetY == 1) {
            setTextColor(nameText, R.color.blue);
            setTypeIconSelected();
        } else {
            setTextColor(nameText, titleColor);
            setTypeIcon();
        }
    }

    /**
     * The icon and text stay visible for rowIndex 2 as well, but with TRIGGER_NULL, so tapping the
     * icon there does nothing outside preview mode. The text is the sts_20000 format string filled
     * with lesson.width.
     */
    private void showPauseState(Resources rs) {
        if (lesson.rowIndex == 2) {
            actionState = TRIGGER_NULL;
        } else {
            actionState = TRIGGER_PAUSE;
        }
        actionIcon.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_pause);
        TextViewUtil.setTextIfValid(actionText, String.format(rs.getString(R.string.sts_20000), lesson.width));
        applyTitleColor(titleColor);
    }

    private void bindViews(View v) {
        rootView = v.findViewById(R.id.root_course_menu_lesson);
        typeIcon = (ImageView) v.findViewById(R.id.ic_course_menu_lesson_type);
        actionIcon = (ImageView) v.findViewById(R.id.ic_course_menu_lesson_action);
        actionText = (TextView) v.findViewById(R.id.tv_course_menu_lesson_action);
        nameText = (TextView) v.findViewById(R.id.tv_course_menu_lesson_name);
        durationText = (TextView) v.findViewById(R.id.tv_course_menu_lesson_duration);
        bottomLine = v.findViewById(R.id.bl_course_menu_lesson);
    }

    /**
     * getColor expects a color resource id. Passing a raw ARGB value would be looked up as a
     * resource id instead.
     */
    private void setTextColor(TextView textView, int color) {
        textView.setTextColor(VVPApplication.instance.getResources().getColor(color));
    }

    /**
     * The lock check runs before any download state and returns early when it locks. After that,
     * lesson.height picks the view: 1 pause, 4 download tip, 2 limit tip, 3 download state, 5
     * expired tip, and anything else download mode.
     */
    private void updateState(BookItem book, BookCatalog catalog) {
        lockState = BookViewUtils.getButtonType(book.sellStatus, book.checked);
        if (lockState == 2 || lockState == 1) {
            // Example: with readStatus 3, colIndex 3 falls through to the download states while
            // colIndex 4 is locked. Rows are never locked when lockState is anything other than 1
            // or 2.
            if (lesson.colIndex > book.readStatus) {
                // 没登录或没购买,且超出试读范围
                showLockedState();
                return;
            }
        }
        Resources rs = VVPApplication.instance.getResources();
        // 按下载状态更新按钮
        if (lesson.height == 1) {
            showPauseState(rs);
        } else if (lesson.height == 4) {
            showDownloadTip(rs);
        } else if (lesson.height == 2) {
            showLimitTip(rs);
        } else if (lesson.height == 3) {
            showDownloadState();
        } else if (lesson.height == 5) {
            showExpiredTip(rs);
        } else {
            showDownloadMode();
        }
    }

    /**
     * Unlike the limit and expired tips, a tap on this icon arms TRIGGER_PAUSE, so it pauses
     * rather than starts a download.
     */
    private void showDownloadTip(Resources rs) {
        if (lesson.rowIndex == 2) {
            actionState = TRIGGER_NULL;
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            actionState = TRIGGER_PAUSE;
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            TextViewUtil.setTextIfValid(actionText, rs.getString(R.string.sts_18001));
        }
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
        applyTitleColor(titleColor);
    }

    /**
     * Same layout as showDownloadTip, but it arms TRIGGER_DOWNLOAD so a tap starts a download.
     * showExpiredTip below differs from this method only in the string it shows.
     */
    private void showLimitTip(Resources rs) {
        if (lesson.rowIndex == 2) {
            actionState = TRIGGER_NULL;
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            actionState = TRIGGER_DOWNLOAD;
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            TextViewUtil.setTextIfValid(actionText, rs.getString(R.string.sts_14010));
        }
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
        applyTitleColor(titleColor);
    }

    private void showExpiredTip(Resources rs) {
        if (lesson.rowIndex == 2) {
            actionState = TRIGGER_NULL;
            actionIcon.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            actionState = TRIGGER_DOWNLOAD;
            actionIcon.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            TextViewUtil.setTextIfValid(actionText, rs.getString(R.string.sts_18007));
        }
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
        applyTitleColor(titleColor);
    }

    /**
     * Both the whole row and the action icon route to onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {
        rootView.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
    }

    /**
     * The lock icon is shown whatever the rowIndex, so locked rowIndex 2 rows can still be tapped
     * to reach buy or login.
     */
    private void showLockedState() {
        if (lockState == 1) {
            actionState = TRIGGER_LOGIN;
        } else {
            actionState = TRIGGER_BUY;
        }
        actionIcon.setImageResource(R.mipmap.btn_multimedia_list_lock);
        actionIcon.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.INVISIBLE);
        applyTitleColor(priceColor);
    }

    public void bind(ViewerLocation viewerLocation, BookItem book, BookCatalog bookCatalog, boolean needHideBottomLine) {
        this.book = book;
        // 按需隐藏分隔线
        if (needHideBottomLine) {
            bottomLine.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }
        // groupId is treated as 1-based: groupId 1 selects mediaList index 0. A groupId of 0, or
        // one above the list size, returns here after only book and the divider have been updated,
        // so the rest of the row keeps its earlier content.
        int lessonIndex = viewerLocation.groupId - 1;
        if (lessonIndex < 0 || lessonIndex > bookCatalog.mediaList.size() - 1) return;

        lesson = bookCatalog.mediaList.get(lessonIndex);
        BookViewUtils.setPaddingByMode(viewerLocation, layoutWidth, layoutHeight, layoutPadding, rootView);
        TextViewUtil.setTextIfValid(nameText, lesson.title);
        ViewerUtils.showPlaybackTime(durationText, lesson.type);
        updateState(book, bookCatalog);
    }

    @Override
    public void onClick(View v) {
        // Buy and login states are checked before previewMode in both branches below, so a locked
        // lesson never opens a preview.
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.ic_course_menu_lesson_action:
                if (actionState == TRIGGER_BUY) {
                    listener.requestBuy();
                } else if (actionState == TRIGGER_LOGIN) {
                    listener.requestLogin();
                } else if (previewMode) {
                    listener.onPreviewLessonClick(book, lesson);
                } else if (actionState == TRIGGER_PAUSE) {
                    listener.pauseDownload(lesson);
                } else if (actionState == TRIGGER_DOWNLOAD) {
                    listener.startDownload(lesson);
                }
                break;

            // Outside the locked and preview cases, a row tap selects the lesson only when it is
            // not already the selected one (offsetY 1). The menu is closed in both cases.
            case R.id.root_course_menu_lesson:
                if (actionState == TRIGGER_BUY) {
                    listener.requestBuy();
                } else if (actionState == TRIGGER_LOGIN) {
                    listener.requestLogin();
                } else if (previewMode) {
                    listener.onPreviewLessonClick(book, lesson);
                } else {
                    if (lesson.offsetY != 1) {
                        listener.selectLesson(lesson);
                    }
                    listener.closeMenu();
                }
                break;
        }
    }
}
