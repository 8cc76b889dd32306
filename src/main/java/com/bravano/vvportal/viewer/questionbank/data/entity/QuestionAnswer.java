package com.bravano.vvportal.viewer.questionbank.data.entity;

import java.io.Serializable;

/**
 * One choice of a question (answer table): its text, whether it is right, and its order.
 */
public class QuestionAnswer implements Serializable {
    public int questionId;
    public int bookId;
    public String content;
    public boolean correct;
    public int index;

    /**
     * index is answer_order, the key queryAnswers sorts choices by.
     */
    public QuestionAnswer(int questionId, int bookId, String content, boolean correct, int index) {
        this.questionId = questionId;
        this.bookId = bookId;
        this.content = content;
        this.correct = correct;
        this.index = index;
    }
}
