/*
 * Connects a PDF page's question links to answer grading, answer storage and event bus messages.
 * computeChecked grades stored answer records; syncAnswerState applies that grade, while
 * addTextAnswer and applySelections record and grade new answers directly. dispatchLinks gathers
 * the page numbers of a page's question links off the main thread and posts a LinkStateEvent.
 * updateLinkAnswers stores a page's state in BookState and the database and posts a
 * QuestionStateChangedEvent, which refreshLinks handles by regrading, saving and recycling the
 * links. MediaControlView work moves to the computation scheduler, and view calls return to the
 * main thread.
 */
package com.bravano.vvportal.viewer.pdf;

import android.annotation.SuppressLint;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util2.PageLayoutUtil;
import com.bravano.vvportal.viewer.pdf.event.LinkPageEvent;
import com.bravano.vvportal.viewer.pdf.event.LinkStateEvent;
import com.bravano.vvportal.viewer.pdf.event.QuestionStateChangedEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.MediaControlView;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.AnswerRecord;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionAnswer;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionMappingDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionPageStateDao;
import com.bravano.vvportal.viewer.questionbank.event.QuestionPlayStateEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionViewRecycleEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

public class PdfQuestionUtil {
    public static void postPageChanged(int bid, int pos) {
        EventBus.getDefault().post(new LinkPageEvent(bid, pos));
    }

    /**
     * Runs on the application executor, so it returns before the write happens. The connection is
     * closed in finally even if savePageState throws.
     */
    private static void saveQuestionState(final int bid, final int pageIndex, final int userId, final boolean state) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection2 conn = DbConnectionManager2.getInstance().openDatabase();
                try {
                    QuestionPageStateDao.getInstance().savePageState(conn, bid, pageIndex, userId, state);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Acts only when the event's position equals the current page position. Grading and saveAnswer
     * run on the computation scheduler for each question link, and recycle runs on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    public static void refreshLinks(int currentPagePosition, QuestionStateChangedEvent event, final ArrayList<MediaControlView> mMediaControlViewList, final BookState bookState) {
        final int bookType = event.position;
        if (bookType == currentPagePosition) {
            // link type 7 is a question link
            Flowable.fromIterable(mMediaControlViewList)
                    .subscribeOn(Schedulers.computation()).filter((Predicate<MediaControlView>) view -> view.controller.mediaType == 7)
                    .map((Function<MediaControlView, MediaControlView>) view -> {
                        QuestionBankData data = view.controller.questionInfo;
                        syncAnswerState(data);
                        saveAnswer(data);
                        return view;
                    })
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MediaControlView>() {
                @Override
                public void accept(MediaControlView view) {
                    view.recycle();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    public static void dispatchLinks(int currentPagePosition, final LinkPageEvent event, final ArrayList<MediaControlView> mMediaControlViewList, final BookState bookState) {
        final int bookType = event.position;
        if (bookType == currentPagePosition) {
            // Two slots hold the first two distinct mediaId values seen, with -1 meaning empty. An
            // array is used so the anonymous callbacks can update it.
            final int[] mediaControlPagePosition = new int[]{-1, -1};
            Flowable.create(new FlowableOnSubscribe<MediaControlView>() {
                @Override
                public void subscribe(FlowableEmitter<MediaControlView> e) {
                    for (MediaControlView view : mMediaControlViewList) {
                        if (view.controller.mediaType == 7) {
                            e.onNext(view);
                        }
                    }
                    e.onComplete();
                }
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.computation()).subscribe(new Consumer<MediaControlView>() {
                @Override
                public void accept(MediaControlView view) {
                    recordPage(view, mediaControlPagePosition);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                }
            },
                    new Action() {
                        @Override
                        public void run() {
                            // Runs on the computation thread after every question link has been
                            // recorded.
                            postLinkState(mediaControlPagePosition, bookState, event);
                        }
                    });
        }
    }

    /**
     * A question already marked done keeps its stored result. computeChecked always returns true
     * in result[0].
     */
    public static void syncAnswerState(QuestionBankData data) {
        if (data != null && !data.answerState.done) {
            boolean[] result = PdfQuestionUtil.computeChecked(data.type, data.answers, data.answerState.records);
            data.answerState.done = result[0];
            data.answerState.correct = result[1];
        }
    }

    /**
     * Needs a logged-in user. Example: input "  Paris " is trimmed to "Paris" and compared,
     * ignoring case, with the first answer marked correct. If no answer is marked correct, the
     * record stays incorrect. Every call appends a record and marks the question done.
     */
    public static void addTextAnswer(QuestionBankData data, String input) {
        String trim = input.trim();
        AnswerRecord questionRecord = new AnswerRecord(data.id, data.bookId, trim, false, 0, VVPApplication.instance.user.id, true);

        if (!data.answers.isEmpty()) {
            for (int i = 0; i < data.answers.size(); i++) {
                QuestionAnswer questionAnswer = data.answers.get(i);
                if (questionAnswer.correct) {
                    questionRecord.correct = questionAnswer.content.equalsIgnoreCase(questionRecord.content);
                    break;
                }
            }
        }

        data.answerState.records.add(questionRecord);
        data.answerState.done = true;
        data.answerState.correct = questionRecord.correct;
    }

    /**
     * Selections must be index-aligned with data.answers; a selected item whose text differs from
     * the answer at its index throws IllegalStateException. Example: answers A(correct), B,
     * C(correct); selecting A and C gives two correct records and a right result, while selecting
     * all three gives three records and a wrong one. Records already in the list are counted too.
     */
    public static void applySelections(QuestionBankData data, ArrayList<QuestionSelectionItem> selections) {
        int correctCount = 0;
        int size = selections.size();
        for (int i = 0; i < size; i++) {
            QuestionSelectionItem selectItem = selections.get(i);
            QuestionAnswer ans = data.answers.get(i);
            if (ans.correct) {
                correctCount++;
            }

            if (selectItem.selected) {
                if (ans.content.equalsIgnoreCase(selectItem.answer.content)) {
                    AnswerRecord questionRecord = new AnswerRecord(data.id, data.bookId, selectItem.answer.content, ans.correct, ans.index, VVPApplication.instance.user.id, true);
                    data.answerState.records.add(questionRecord);
                } else {
                    throw new IllegalStateException();
                }
            }
        }

        int selectedCount = data.answerState.records.size();
        int correctSelectedCount = 0;
        for (AnswerRecord ans : data.answerState.records) {
            if (ans.correct) {
                correctSelectedCount++;
            }
        }

        boolean allRight = correctCount != 0 && correctSelectedCount == correctCount && selectedCount == correctCount;

        data.answerState.done = true;
        data.answerState.correct = allRight;
    }

    /**
     * Stops at the first view whose question equals the event's data, so at most one view is
     * recycled.
     */
    public static void recycleMatching(QuestionViewRecycleEvent event, ArrayList<MediaControlView> mMediaControlViewList) {
        for (MediaControlView view : mMediaControlViewList) {
            if (view.controller.questionInfo != null && view.controller.questionInfo.equals(event.data)) {
                view.recycle();
                break;
            }
        }
    }

    /**
     * Filtering runs on the computation scheduler and setPlaying on the main thread, only for
     * question links whose question id matches the event.
     */
    @SuppressLint("CheckResult")
    public static void updateItemsByPage(final QuestionPlayStateEvent event, ArrayList<MediaControlView> mMediaControlViewList) {
        Flowable.fromIterable(mMediaControlViewList)
                .subscribeOn(Schedulers.computation()).filter((Predicate<MediaControlView>) view -> view.controller.mediaType == 7 && view.controller.questionInfo != null && view.controller.questionInfo.id == event.questionId)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MediaControlView>() {
            @Override
            public void accept(MediaControlView view) {
                view.setPlaying(event.playing);
            }
        });
    }

    /**
     * The map updates and the event happen immediately, but the database writes run later on the
     * executor.
     */
    public static void updateLinkAnswers(boolean enableEnlargePage, boolean isScroll, BookState bookState, boolean state) {
        // The enlarged page is stored only when it is a page the reader can select; the original
        // page is always stored.
        if (enableEnlargePage && !isScroll && PageLayoutUtil.isPageSelectable(bookState.pageCount, bookState.enlargedPage, bookState.lastPageHidden)) {
            // 更新持有 link 对象中的状态 放大页码
            bookState.questionStates.put(bookState.enlargedPage, state);
            // 数据库保存
            saveQuestionState(bookState.bookId, bookState.enlargedPage, VVPApplication.instance.user.id, state);
        }
        // 更新持有 link 对象中的状态 原页码
        bookState.questionStates.put(bookState.originalPage, state);
        // 数据库保存
        saveQuestionState(bookState.bookId, bookState.originalPage, VVPApplication.instance.user.id, state);

        EventBus.getDefault().post(new QuestionStateChangedEvent(bookState.originalPage));
    }

    /**
     * Grades only records not yet checked and then marks them checked, so later calls keep earlier
     * grades. With an empty answer list, every new record is incorrect. Example for other types:
     * two correct answers and records for index 0 and index 2, both correct, give allRight true;
     * adding a record for incorrect index 1 makes three records and false. No correct answers
     * always gives false.
     */
    public static boolean[] computeChecked(int qType, ArrayList<QuestionAnswer> answerList, ArrayList<AnswerRecord> recordList) {
        boolean complete = false;
        boolean allRight = false;
        int rightAnsCount = 0;

        // question type 4 is checked against the first answer's text
        if (qType != 4) {
            rightAnsCount = 0;
            for (QuestionAnswer ans : answerList) {
                if (ans.correct) {
                    rightAnsCount++;
                }
            }
        }

        for (AnswerRecord ans : recordList) {

            if (!ans.checked) {
                if (answerList.isEmpty()) {
                    ans.correct = false;
                } else {
                    try {
                        if (qType == 4) {
                            QuestionAnswer qa = answerList.get(0);
                            if (qa.correct) {
                                ans.correct = qa.content.trim().equalsIgnoreCase(ans.content.trim());
                                // When the first answer is marked correct, grading stops after
                                // this record, so later unchecked records are left for a later
                                // call.
                                break;
                            }
                            ans.correct = false;
                        } else {
                            // An index outside the answer list is caught below and graded
                            // incorrect.
                            ans.correct = answerList.get(ans.index).correct;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        ans.correct = false;
                    }
                }

                ans.checked = true;
            }

        }

        int count2 = recordList.size();
        int rightCount2 = 0;
        for (AnswerRecord ans : recordList) {
            if (ans.correct) {
                rightCount2++;
            }
        }

        complete = true;

        if (qType == 4) {
            // For type 4, one correct record is enough.
            allRight = rightCount2 > 0;
        } else {
            allRight = rightAnsCount != 0 && rightCount2 == rightAnsCount && count2 == rightAnsCount;
        }

        return new boolean[]{complete, allRight};
    }

    /**
     * Repeated page numbers are ignored; a second distinct number fills slot 1.
     */
    private static void recordPage(MediaControlView view, int[] mediaControlPagePosition) {
        int currentMediaControlViewPagePosition = view.controller.mediaId;
        if (mediaControlPagePosition[0] == -1) {
            mediaControlPagePosition[0] = currentMediaControlViewPagePosition;
        } else if (mediaControlPagePosition[0] != currentMediaControlViewPagePosition) {
            if (mediaControlPagePosition[1] == -1) {
                mediaControlPagePosition[1] = currentMediaControlViewPagePosition;
            } else if (mediaControlPagePosition[1] != currentMediaControlViewPagePosition) {
                throw new IllegalArgumentException("一页的 link 有 3 个页码");
            }
        }
    }

    /**
     * Runs on the caller's thread; refreshLinks calls it from the computation scheduler. The
     * connection is closed even if the save throws.
     */
    public static void saveAnswer(final QuestionBankData data) {
        DbConnection2 conn = DbConnectionManager2.getInstance().openDatabase();
        try {
            QuestionMappingDao.getInstance().saveAnswerRecord(conn, data);
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    private static void postLinkState(int[] mediaControlPagePosition, BookState bookState, LinkPageEvent event) {
        // True once slot 0 is filled, since slot 1 fills only after it.
        boolean hasLinkPage = !(mediaControlPagePosition[0] == -1 && mediaControlPagePosition[1] == -1);
        boolean linkState = false;
        if (hasLinkPage) {
            // 放大页码
            if (DisplayUtil.isLandscape() && !bookState.singlePageMode && event.page != mediaControlPagePosition[0] && event.page != mediaControlPagePosition[1]) {
                if (event.page == bookState.enlargedPage) {
                    Boolean state = bookState.questionStates.get(bookState.originalPage);
                    linkState = state != null ? state : false;
                }
            } else {
                Boolean state = bookState.questionStates.get(event.page);
                // Pages with no stored state count as false.
                linkState = state != null ? state : false;
            }
        }

        EventBus.getDefault().post(new LinkStateEvent(event.position, hasLinkPage, linkState));
    }
}
