package com.bravano.vvportal.viewer.questionbank.data.entity;

import java.io.Serializable;

/**
 * A question link of a PDF book, stored in the question table; its id is the link id.
 */
public class QuestionBankData implements Serializable {
    public int id;
    public int bookId;
    public int type;

    public QuestionBankData(int id, int bookId, int type) {
        this.id = id;
        this.bookId = bookId;
        this.type = type;
    }
}
