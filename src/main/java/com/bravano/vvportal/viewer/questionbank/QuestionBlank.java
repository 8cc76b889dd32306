package com.bravano.vvportal.viewer.questionbank;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.viewer.questionbank.data.bean.AnswerRecord;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionAnswer;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

/**
 * The blank of a question link on the page: it shows the reader's answer and, once the page's
 * answers are shown, whether it is right and the right answer. It is framed while selected.
 */
public class QuestionBlank extends TextView {
    /**
     * The view's background. Selection changes only its stroke; its fill stays transparent.
     */
    private final GradientDrawable frame = new GradientDrawable();
    private float left;
    private float top;

    public QuestionBlank(Context context, AttributeSet attrs) {
        super(context, attrs);
        frame.setColor(Color.TRANSPARENT);
        setBackground(frame);
        // Starts with the thin unselected frame, so a blank is framed before any selection.
        setSelectStatus(false);
    }

    /**
     * Sets up the blank of the question: the book's question text size in sp (0 keeps the
     * default), its size, and its place on the page, which updateTransform follows.
     */
    public void initQuestion(int textSize, int width, int height, float top, float left, QuestionBankData data) {
        if (textSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        setMinimumWidth(width);
        setMinimumHeight(height);
        this.top = top;
        this.left = left;
        // Starts hidden: only the reader's given answers show until updateAnswerVisibility asks
        // for more.
        showAnswer(data, false);
    }

    // A null flag reads as hidden.
    public void updateAnswerVisibility(Boolean show, QuestionBankData data) {
        showAnswer(data, show != null && show);
    }

    private void showAnswer(QuestionBankData data, boolean show) {
        if (data == null) {
            setText("");
            return;
        }
        StringBuilder given = new StringBuilder();
        // Joined in record order. Records "a" and "b" give "a, b"; no records give "".
        for (AnswerRecord record : data.answerState.records) {
            if (given.length() > 0) given.append(", ");
            given.append(record.content);
        }
        // Right or wrong shows only when asked and the question is done; otherwise the given
        // answers show in the neutral colour.
        if (show && data.answerState.done) {
            StringBuilder right = new StringBuilder();
            for (QuestionAnswer answer : data.answers) {
                if (answer.correct) {
                    if (right.length() > 0) right.append(", ");
                    right.append(answer.content);
                }
            }
            setTextColor(getResources().getColor(data.answerState.correct ? R.color.viewer_answer_right : R.color.viewer_answer_wrong));
            setText(data.answerState.correct ? given.toString()
                    : getResources().getString(R.string.viewer_question_answer, given, right));
        } else {
            setTextColor(getResources().getColor(R.color.viewer_answer_given));
            setText(TextUtils.isEmpty(given) ? "" : given.toString());
        }
    }

    // Follows the page image when it is zoomed (from its top-left corner) and moved.
    public void updateTransform(float scale, float transX, float transY, int imageW, int imageH) {
        setPivotX(0);
        setPivotY(0);
        setScaleX(scale);
        setScaleY(scale);
        // The view's corner stays at left, and the page's zoom puts that point at left * scale,
        // hence left * (scale - 1) plus the pan. Left 100, scale 2, transX 10: translation 110,
        // corner at 210.
        setTranslationX(left * (scale - 1) + transX);
        setTranslationY(top * (scale - 1) + transY);
    }

    public void setSelectStatus(boolean selected) {
        // Stroke widths are in pixels.
        frame.setStroke(selected ? 3 : 1, getResources().getColor(selected ? R.color.viewer_question_selected : R.color.viewer_question_frame));
        invalidate();
    }
}
