/*
 * Defines course_info and its upgrade step. upgradeTable adds update status columns to both
 * book_info and course_info, altering book_info first.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class CourseInfoSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_info(course_id INTEGER DEFAULT 0," +
                "course_type INTEGER DEFAULT 0," +
                "course_name TEXT DEFAULT ''," +
                "course_author TEXT DEFAULT ''," +
                "course_cover_url TEXT DEFAULT ''," +
                "course_media_url TEXT DEFAULT ''," +
                "course_size INTEGER DEFAULT 0," +
                "course_trial INTEGER DEFAULT 0," +
                "course_lesson_count INTEGER DEFAULT 0," +
                "course_update_time INTEGER DEFAULT 0," +
                "course_update_status INTEGER DEFAULT 0" +
                ")");
        db.execSQL("CREATE INDEX tbl_course_info_ci_ct ON course_info(course_id,course_type)");
    }

    /**
     * Only for a database where both tables lack their update status column. If book_info already
     * has book_update_status, the first ALTER throws and course_info is left unchanged.
     */
    public static void upgradeTable(SQLiteDatabase db) {
        BookInfoSchema.addUpdateStatusColumn(db);
        db.execSQL("ALTER TABLE course_info ADD course_update_status INTEGER DEFAULT 0");
    }
}
