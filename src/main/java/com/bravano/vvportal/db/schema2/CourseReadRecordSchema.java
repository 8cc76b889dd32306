/*
 * Creates course_read_record, which holds a lesson number, position and last read time for each
 * course and member pair.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class CourseReadRecordSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_read_record(course_id INTEGER DEFAULT 0," +
                "member_id INTEGER DEFAULT 0," +
                "lesson_no INTEGER DEFAULT 0," +
                "position INTEGER DEFAULT 0," +
                "last_read_time INTEGER DEFAULT 0" +
                ")");
        // Indexed on (course_id, member_id) with no uniqueness constraint, so repeated inserts add
        // rows rather than replace them.
        db.execSQL("CREATE INDEX tbl_course_read_record_ci_mi ON course_read_record(course_id,member_id)");
    }
}
