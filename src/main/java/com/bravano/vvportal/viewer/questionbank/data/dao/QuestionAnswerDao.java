/*
 * Keeps the choices of the books' questions in the answer table, reached through one shared
 * instance. saveAnswers inserts rows and deleteByBookId removes all of a book's rows; saveAnswers
 * itself deletes nothing. queryAnswers is package-private and is what QuestionDao.queryQuestionMap
 * calls to fill each question's choices.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionAnswer;

import java.util.ArrayList;

/**
 * The choices of the books' questions (answer table).
 */
public class QuestionAnswerDao {
    /**
     * volatile lets the double-checked locking in getInstance hand the finished instance to other
     * threads.
     */
    private static volatile QuestionAnswerDao instance = null;

    private QuestionAnswerDao() {
    }

    public static QuestionAnswerDao getInstance() {
        if (instance == null) {
            synchronized (QuestionAnswerDao.class) {
                if (instance == null) {
                    instance = new QuestionAnswerDao();
                }
            }
        }
        return instance;
    }

    public void deleteByBookId(DbConnection2 dbConnection2, int bookId) {
        dbConnection2.delete("answer", "book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void saveAnswers(DbConnection2 dbConnection2, ArrayList<QuestionAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        // All rows go in one transaction: setTransactionSuccessful is reached only after every
        // insert, and endTransaction runs in finally even when an insert throws.
        dbConnection2.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (QuestionAnswer answer : answers) {
                // The ContentValues is shared across rows, so it is cleared before each one is
                // filled.
                values.clear();
                values.put("question_id", answer.questionId);
                values.put("book_id", answer.bookId);
                values.put("answer_text", answer.content);
                // Stored as 1 or 0; queryAnswers reads it back as correct only when the column
                // equals 1.
                values.put("correct_answer", answer.correct ? 1 : 0);
                values.put("answer_order", answer.index);
                dbConnection2.insert("answer", null, values);
            }
            dbConnection2.setTransactionSuccessful();
        } finally {
            dbConnection2.endTransaction();
        }
    }

    // The question's choices by their order.
    ArrayList<QuestionAnswer> queryAnswers(DbConnection2 dbConnection2, int bookId, int questionId) {
        ArrayList<QuestionAnswer> answers = new ArrayList<>();
        // Sorted by answer_order ascending, so the list's order follows each choice's stored
        // index.
        Cursor cursor = dbConnection2.query("answer", new String[]{"answer_text", "correct_answer", "answer_order"},
                "book_id =? AND question_id =?", new String[]{String.valueOf(bookId), String.valueOf(questionId)},
                null, null, "answer_order");
        // A null cursor yields an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                answers.add(new QuestionAnswer(questionId, bookId,
                        cursor.getString(cursor.getColumnIndex("answer_text")),
                        cursor.getInt(cursor.getColumnIndex("correct_answer")) == 1,
                        cursor.getInt(cursor.getColumnIndex("answer_order"))));
            }
        }
        dbConnection2.close(cursor);
        return answers;
    }
}
