package com.bravano.vvportal.db.schema;

import a.a.b_2;
import a.a.c_2;
import a.a.e_2;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.startup.ThemePreferences;

public class SeriesChannelNameSchema {
    public static void initDatabase() {
        // Runs the migration as a reactive task scheduled on a background scheduler. The
        // connection is opened and closed inside the task.
        b_2.a(new e_2() {
            @Override
            public void a(c_2 e) {
                DbConnection dbcon = DbConnectionManager.getInstance().openConnection();
                try {
                    // The numeric argument is passed through to migratePageEntries as given.
                    ThemePreferences.migratePageEntries(dbcon, 1526448599);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                } finally {
                    DbConnectionManager.getInstance().closeConnection();
                }
            }
        })
        .b(a.a.g.a_2.b())
        .a();
    }

    public static void createSeriesChannelNameTable(SQLiteDatabase db) {
        // There is no primary key, so duplicate (page_id, target_app_id) rows are allowed. The
        // index only speeds up lookups on that pair.
        db.execSQL("CREATE TABLE series_channel_name(page_id INTEGER DEFAULT 0,target_app_id INTEGER DEFAULT 0,name_text TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_series_channel_name_pi_tai ON series_channel_name(page_id,target_app_id)");
    }
}
