package com.bravano.vvportal.viewer.questionbank.data.bean;

import java.io.Serializable;

/**
 * A member's answer to a question (member_answer table): the text given or the choice taken (its
 * order in index), whether it is right, and whether it has been checked yet.
 */
public class AnswerRecord implements Serializable {
    public int questionId;
    public int bookId;
    public String content;
    public boolean correct;
    public int index;
    public int memberId;
    public boolean checked;

    /**
     * loadAnswerRecords builds these from rows. saveAnswerRecord writes content, correct, index
     * and checked, but takes the ids from the question and the signed-in member.
     */
    public AnswerRecord(int questionId, int bookId, String content, boolean correct, int index, int memberId, boolean checked) {
        this.questionId = questionId;
        this.bookId = bookId;
        this.content = content;
        this.correct = correct;
        this.index = index;
        this.memberId = memberId;
        this.checked = checked;
    }
}
