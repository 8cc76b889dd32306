package com.bravano.vvportal.viewer.questionbank.data.entity;

import com.bravano.vvportal.viewer.questionbank.data.bean.AnswerRecord;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A question link of a PDF book, stored in the question table; its id is the link id.
 */
public class QuestionBankData implements Serializable {
    public int id;
    public int bookId;
    public int type;
    // The choices, by their order; type 4 is answered with text, checked against the first.
    public ArrayList<QuestionAnswer> answers = new ArrayList<>();
    /**
     * Never null from here. It starts empty and not done, and loadAnswerRecords fills only its
     * records.
     */
    public AnswerState answerState = new AnswerState();

    public QuestionBankData(int id, int bookId, int type) {
        this.id = id;
        this.bookId = bookId;
        this.type = type;
    }

    // The signed-in member's answers to the question, and whether they are done and right.
    public static class AnswerState implements Serializable {
        /**
         * While false, QuestionBlank shows only the given answers, even when asked to show
         * answers.
         */
        public boolean done;
        public boolean correct;
        public ArrayList<AnswerRecord> records = new ArrayList<>();
    }
}
