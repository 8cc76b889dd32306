/*
 * Creates course_menu, which holds nodes per course linked through parent_node_id and node_id,
 * with level, order, type and lesson fields.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class CourseMenuSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_menu(course_id INTEGER DEFAULT 0," +
                "parent_node_id INTEGER DEFAULT 0," +
                "node_id INTEGER DEFAULT 0," +
                "menu_node_name TEXT DEFAULT ''," +
                "node_level INTEGER DEFAULT 0," +
                "node_order INTEGER DEFAULT 0," +
                "node_type INTEGER DEFAULT 0," +
                "lesson_no INTEGER DEFAULT 0," +
                "lesson_id INTEGER DEFAULT 0" +
                ")");
        // The index on (course_id, node_id) serves lookups of one node or of all nodes of a
        // course. Finding children by parent_node_id is not covered by it.
        db.execSQL("CREATE INDEX tbl_course_menu_ci_ni ON course_menu(course_id,node_id)");
    }
}
