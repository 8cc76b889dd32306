/*
 * Keeps the books' questions in the question table and builds the viewer's full question map.
 * saveQuestions inserts all rows in one transaction and deleteByBookId clears a book's rows.
 * queryQuestionMap reads the book's questions, then fills each one's choices through
 * QuestionAnswerDao and, only while a member is signed in, that member's answers through
 * QuestionMappingDao.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The question links of the books (question table).
 */
public class QuestionDao {
    /**
     * volatile is what lets getInstance's double-checked locking hand the built instance to other
     * threads.
     */
    private static volatile QuestionDao instance = null;

    private QuestionDao() {
    }

    public static QuestionDao getInstance() {
        if (instance == null) {
            synchronized (QuestionDao.class) {
                if (instance == null) {
                    instance = new QuestionDao();
                }
            }
        }
        return instance;
    }

    public void deleteByBookId(DbConnection2 dbConnection2, int bookId) {
        dbConnection2.delete("question", "book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void saveQuestions(DbConnection2 dbConnection2, ArrayList<QuestionBankData> questions) {
        if (questions == null || questions.isEmpty()) {
            return;
        }
        // endTransaction in finally ends the transaction even if an insert throws; it is marked
        // successful only after the loop.
        dbConnection2.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (QuestionBankData question : questions) {
                values.clear();
                values.put("question_id", question.id);
                values.put("book_id", question.bookId);
                values.put("question_type", question.type);
                dbConnection2.insert("question", null, values);
            }
            dbConnection2.setTransactionSuccessful();
        } finally {
            dbConnection2.endTransaction();
        }
    }

    /**
     * The book's questions keyed by their id as text (the value their links show), each with its
     * choices in order and the signed-in member's answers.
     */
    public HashMap<String, QuestionBankData> queryQuestionMap(DbConnection2 dbConnection2, int bookId) {
        HashMap<String, QuestionBankData> map = new HashMap<>();
        String[] args = new String[]{String.valueOf(bookId)};
        Cursor cursor = dbConnection2.query("question", new String[]{"question_id", "question_type"},
                "book_id =?", args, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("question_id"));
                int type = cursor.getInt(cursor.getColumnIndex("question_type"));
                // Keyed by the id as text, e.g. question 42 under "42"; a second row with the same
                // question_id replaces the first in the map.
                map.put(String.valueOf(id), new QuestionBankData(id, bookId, type));
            }
        }
        // The question cursor is closed before the per-question queries below run.
        dbConnection2.close(cursor);

        for (QuestionBankData question : map.values()) {
            // One choice query per question, each ordered by answer_order.
            question.answers = QuestionAnswerDao.getInstance().queryAnswers(dbConnection2, bookId, question.id);
        }
        // With no signed-in member every question keeps the empty records list it was built with.
        if (VVPApplication.instance.user != null) {
            QuestionMappingDao.getInstance().loadAnswerRecords(dbConnection2, bookId, VVPApplication.instance.user.id, map);
        }
        return map;
    }
}
