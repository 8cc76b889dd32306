package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

/**
 * Asks the link view of this question to show its answer state again.
 */
public class QuestionViewRecycleEvent {
    public final QuestionBankData data;

    /**
     * Holds the data itself, not a copy, so the view shows the current answer state.
     */
    public QuestionViewRecycleEvent(QuestionBankData data) {
        this.data = data;
    }
}
