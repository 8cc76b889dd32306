/*
 * Creates lesson_info with every column and an index. addSizeColumns and addVideoColumns bring a
 * table created before those columns existed to the same shape that create produces. Each ALTER
 * TABLE statement adds one column, and the defaults fill that column for rows that already exist.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class LessonInfoTable {

    public static void create(SQLiteDatabase db) {
        final String createTable = "CREATE TABLE lesson_info("
                + "lesson_id INTEGER DEFAULT 0,"
                + "lesson_course_id INTEGER DEFAULT 0,"
                + "lesson_course_type INTEGER DEFAULT 0,"
                + "lesson_no INTEGER DEFAULT 0,"
                + "lesson_name TEXT DEFAULT '',"
                + "lesson_file_url TEXT DEFAULT '',"
                + "lesson_subtitle_url TEXT DEFAULT '',"
                + "lesson_has_subtitle INTEGER DEFAULT 0,"
                + "lesson_duration INTEGER DEFAULT 0,"
                + "lesson_size INTEGER DEFAULT 0,"
                + "lesson_file_download_progress INTEGER DEFAULT 0,"
                + "lesson_file_status INTEGER DEFAULT 0,"
                + "lesson_height INTEGER DEFAULT 0,"
                + "lesson_width INTEGER DEFAULT 0,"
                + "lesson_e_video_service_id INTEGER DEFAULT 0,"
                + "lesson_e_video_id TEXT DEFAULT '',"
                + "lesson_video_image_url TEXT DEFAULT ''"
                + ")";
        db.execSQL(createTable);

        // The index begins with lesson_id and then the course id and type, so lookups by lesson,
        // or by lesson and course, can use it.
        final String createIndex = "CREATE INDEX tbl_lesson_info_li_lci_lct ON lesson_info("
                + "lesson_id,"
                + "lesson_course_id,"
                + "lesson_course_type"
                + ")";
        db.execSQL(createIndex);
    }

    /**
     * The two statements run separately, so if the second one fails, lesson_height stays added
     * unless a transaction around the call rolls it back.
     */
    public static void addSizeColumns(SQLiteDatabase db) {
        final String addSize = "ALTER TABLE lesson_info ADD " + "lesson_height INTEGER DEFAULT 0";
        db.execSQL(addSize);

        final String addWidth = "ALTER TABLE lesson_info ADD " + "lesson_width INTEGER DEFAULT 0";
        db.execSQL(addWidth);
    }

    /**
     * Adds the three video columns; rows that already exist get 0 for the service id and an empty
     * string for the id and the image url.
     */
    public static void addVideoColumns(SQLiteDatabase db) {
        final String addVideoServiceId = "ALTER TABLE lesson_info ADD "
                + "lesson_e_video_service_id INTEGER DEFAULT 0";
        db.execSQL(addVideoServiceId);

        final String addVideoId = "ALTER TABLE lesson_info ADD "
                + "lesson_e_video_id TEXT DEFAULT ''";
        db.execSQL(addVideoId);

        final String addVideoImageUrl = "ALTER TABLE lesson_info ADD "
                + "lesson_video_image_url TEXT DEFAULT ''";
        db.execSQL(addVideoImageUrl);
    }
}
