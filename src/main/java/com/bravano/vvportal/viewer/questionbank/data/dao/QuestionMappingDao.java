/*
 * Keeps members' answers in the member_answer table. saveAnswerRecord replaces one question's rows
 * for the signed-in member, loadAnswerRecords (called by QuestionDao.queryQuestionMap) adds the
 * stored rows to the questions of a map, and saveMappings prunes and resets a book's rows for
 * every member once the book's questions change. Only the records are stored; the done and correct
 * flags of AnswerState are neither written nor read here.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.viewer.questionbank.data.bean.AnswerRecord;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionAnswer;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The members' answers to the books' questions (member_answer table).
 */
public class QuestionMappingDao {
    /**
     * volatile lets getInstance's double-checked locking publish the finished instance across
     * threads.
     */
    private static volatile QuestionMappingDao instance = null;

    private QuestionMappingDao() {
    }

    public static QuestionMappingDao getInstance() {
        if (instance == null) {
            synchronized (QuestionMappingDao.class) {
                if (instance == null) {
                    instance = new QuestionMappingDao();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the signed-in member's stored answers to the question with its records.
     */
    public void saveAnswerRecord(DbConnection2 dbConnection2, QuestionBankData data) {
        // Without a question or a signed-in member nothing is written.
        if (data == null || VVPApplication.instance.user == null) {
            return;
        }
        int memberId = VVPApplication.instance.user.id;
        // The delete and the inserts share one transaction, which is marked successful only after
        // the last insert; an empty records list just clears the member's rows for the question.
        dbConnection2.beginTransaction();
        try {
            dbConnection2.delete("member_answer", "book_id =? AND question_id =? AND member_id =?",
                    new String[]{String.valueOf(data.bookId), String.valueOf(data.id), String.valueOf(memberId)});
            ContentValues values = new ContentValues();
            for (AnswerRecord record : data.answerState.records) {
                values.clear();
                values.put("question_id", data.id);
                values.put("book_id", data.bookId);
                values.put("member_id", memberId);
                values.put("answer_text", record.content);
                values.put("correct_answer", record.correct ? 1 : 0);
                values.put("answer_order", record.index);
                values.put("checked", record.checked ? 1 : 0);
                dbConnection2.insert("member_answer", null, values);
            }
            dbConnection2.setTransactionSuccessful();
        } finally {
            dbConnection2.endTransaction();
        }
    }

    /**
     * Brings the members' stored answers in line with the book's new questions: answers to
     * questions the book no longer has are dropped, the others are checked again against the new
     * choices.
     */
    public void saveMappings(DbConnection2 dbConnection2, int bookId, ArrayList<QuestionBankData> questions, ArrayList<QuestionAnswer> answers) {
        // The ids the book now has, kept in a set for quick lookups as the stored answers are
        // read.
        HashSet<Integer> questionIds = new HashSet<>();
        for (QuestionBankData question : questions) {
            questionIds.add(question.id);
        }
        String[] bookArgs = new String[]{String.valueOf(bookId)};
        HashSet<Integer> stale = new HashSet<>();
        // Grouped by question_id, so each answered question of the book comes back once, whoever
        // answered it; this read happens before the transaction starts.
        Cursor cursor = dbConnection2.query("member_answer", new String[]{"question_id"}, "book_id =?", bookArgs,
                "question_id", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
                // E.g. new questions {1, 2} and stored answers to 1 and 3: question 3 is stale.
                if (!questionIds.contains(questionId)) {
                    stale.add(questionId);
                }
            }
        }
        // The cursor is closed before the writes begin.
        dbConnection2.close(cursor);

        dbConnection2.beginTransaction();
        try {
            // Stale questions lose their rows for every member.
            for (Integer questionId : stale) {
                dbConnection2.delete("member_answer", "book_id =? AND question_id =?",
                        new String[]{String.valueOf(bookId), String.valueOf(questionId)});
            }
            ContentValues values = new ContentValues();
            values.put("checked", 0);
            // Every remaining row of the book, for all members, is set to checked = 0.
            dbConnection2.update("member_answer", values, "book_id =?", bookArgs);
            dbConnection2.setTransactionSuccessful();
        } finally {
            dbConnection2.endTransaction();
        }
    }

    // Puts the member's stored answers into the records of the questions of the map.
    void loadAnswerRecords(DbConnection2 dbConnection2, int bookId, int memberId, HashMap<String, QuestionBankData> questions) {
        Cursor cursor = dbConnection2.query("member_answer",
                new String[]{"question_id", "answer_text", "correct_answer", "answer_order", "checked"},
                "book_id =? AND member_id =?", new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);
        // Rows are appended to the question's existing records, not put in place of them.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
                // Rows whose question is not in the map are skipped.
                QuestionBankData question = questions.get(String.valueOf(questionId));
                if (question != null) {
                    // correct and checked come back true only for a stored 1; the record's index
                    // is the stored answer_order.
                    question.answerState.records.add(new AnswerRecord(questionId, bookId,
                            cursor.getString(cursor.getColumnIndex("answer_text")),
                            cursor.getInt(cursor.getColumnIndex("correct_answer")) == 1,
                            cursor.getInt(cursor.getColumnIndex("answer_order")), memberId,
                            cursor.getInt(cursor.getColumnIndex("checked")) == 1));
                }
            }
        }
        dbConnection2.close(cursor);
    }
}
