package com.bravano.vvportal.viewer.questionbank;

import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionAnswer;

/**
 * A choice as the reader sees it: the answer and whether it is ticked.
 */
public class QuestionSelectionItem {
    public final QuestionAnswer answer;
    /**
     * Starts false; it is the reader's tick, apart from answer.correct.
     */
    public boolean selected;

    public QuestionSelectionItem(QuestionAnswer answer) {
        this.answer = answer;
    }
}
