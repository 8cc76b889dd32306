package com.bravano.vvportal.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.db.schema2.BookInfoSchema;
import com.bravano.vvportal.db.schema2.BookLinkSchema;
import com.bravano.vvportal.db.schema2.BookLinkSettingSchema;
import com.bravano.vvportal.db.schema2.BookMenuSchema;
import com.bravano.vvportal.db.schema2.BookPageBgmSchema;
import com.bravano.vvportal.db.schema2.BookmarkSchema;
import com.bravano.vvportal.db.schema2.CourseInfoSchema;
import com.bravano.vvportal.db.schema2.CourseMenuSchema;
import com.bravano.vvportal.db.schema2.CourseReadRecordSchema;
import com.bravano.vvportal.db.schema2.DownloadInfoSchema;
import com.bravano.vvportal.db.schema2.EncryptMediaInfoSchema;
import com.bravano.vvportal.db.schema2.EpubBookmarkSchema;
import com.bravano.vvportal.db.schema2.EpubReadRecordSchema;
import com.bravano.vvportal.db.schema2.FileInfoTable;
import com.bravano.vvportal.db.schema2.LessonInfoTable;
import com.bravano.vvportal.db.schema2.MediaListTable;
import com.bravano.vvportal.db.schema2.ParserEncryptTable;
import com.bravano.vvportal.db.schema2.TranscodeInfoTable;
import com.bravano.vvportal.epubx.db.ComputeRecordSchema;

/**
 * The book-content database: per-book pages, files, links, media, courses, bookmarks, read
 * records, layout results, fonts and question-bank data. Version 1 is the schema that the
 * schema classes create, so their ALTER steps have no older version to run on yet.
 */
public class BookContentDatabaseHelper extends SQLiteOpenHelper {

    public BookContentDatabaseHelper(Context c) {
        // Raising this version makes onUpgrade run on existing files; onCreate runs only when the
        // file is new.
        super(c, "book_content.db", null, 1);
    }

    /**
     * SQLiteOpenHelper runs this in one transaction, so a failing statement leaves no partial
     * schema and creation is tried again on the next open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        BookInfoSchema.createTable(db);
        FileInfoTable.create(db);
        BookLinkSchema.createTable(db);
        BookLinkSettingSchema.createTable(db);
        BookMenuSchema.createTable(db);
        BookPageBgmSchema.createTable(db);
        MediaListTable.create(db);
        BookmarkSchema.createTable(db);
        EpubBookmarkSchema.createTable(db);
        EpubReadRecordSchema.createTable(db);
        CourseInfoSchema.createTable(db);
        LessonInfoTable.create(db);
        CourseMenuSchema.createTable(db);
        CourseReadRecordSchema.createTable(db);
        DownloadInfoSchema.createTable(db);
        ParserEncryptTable.create(db);
        EncryptMediaInfoSchema.createTable(db);
        TranscodeInfoTable.create(db);
        ComputeRecordSchema.create(db);
        createFontInfoTable(db);
        createQuestionTables(db);
    }

    /**
     * Empty: at version 1 this is never called. A higher version with no steps here leaves an
     * existing file's tables as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The typeface name kept per font id (BookDao2 insertFontInfo, getFontInfo, deleteFontInfo).
     */
    private void createFontInfoTable(SQLiteDatabase db) {
        // No key or unique constraint, so inserting one id twice keeps both rows. The defaults
        // mean a column left out of an insert reads back as 0 or an empty string, not null.
        db.execSQL("CREATE TABLE epubx_font_info(font_info_id INTEGER DEFAULT 0,"
                + "font_info TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_epubx_font_info_fii ON epubx_font_info(font_info_id)");
    }

    /**
     * Question-bank data of a book's question links. BookDao2 deletes each table's rows by
     * book_id. question and answer hold the book's questions (QuestionBankData) and their
     * choices (QuestionAnswer), as BookLoader parses them from link.txt; check_status holds a
     * member's done state per page; member_answer holds a member's answers (AnswerRecord).
     */
    private void createQuestionTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE question(question_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "question_type INTEGER DEFAULT 0)");
        // Every index here starts with book_id, so the deletes by book_id can use it as well as
        // lookups that add a question or member id.
        db.execSQL("CREATE INDEX tbl_question_bi_qi ON question(book_id,question_id)");
        db.execSQL("CREATE TABLE answer(question_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "answer_text TEXT DEFAULT '',"
                + "correct_answer INTEGER DEFAULT 0,"
                + "answer_order INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_answer_bi_qi ON answer(book_id,question_id)");
        db.execSQL("CREATE TABLE check_status(book_id INTEGER DEFAULT 0,"
                + "page_index INTEGER DEFAULT 0,"
                + "member_id INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_check_status_bi_mi ON check_status(book_id,member_id)");
        db.execSQL("CREATE TABLE member_answer(question_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "member_id INTEGER DEFAULT 0,"
                + "answer_text TEXT DEFAULT '',"
                + "correct_answer INTEGER DEFAULT 0,"
                + "answer_order INTEGER DEFAULT 0,"
                + "checked INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_member_answer_bi_mi ON member_answer(book_id,member_id)");
    }
}
