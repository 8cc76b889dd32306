/*
 * Holds the series_channel_name table definition and a background step that runs
 * ThemePreferences.migratePageEntries on a connection from DbConnectionManager.
 */
package com.bravano.vvportal.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.startup.ThemePreferences;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

public class SeriesChannelNameSchema {
    /**
     * Subscribes at once on the io scheduler, so the call returns before the migration runs.
     * Exceptions from the migration are logged inside, and the subscribe call registers no
     * callbacks.
     */
    public static void initDatabase() {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter e) {
                DbConnection dbcon = DbConnectionManager.getInstance().openDatabase();
                try {
                    ThemePreferences.migratePageEntries(dbcon, 1526448599);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .subscribe();
    }

    /**
     * Creates the table plus an index on (page_id, target_app_id), which also serves lookups by
     * page_id alone. CREATE TABLE has no IF NOT EXISTS, so this fails if the table already exists.
     */
    public static void createSeriesChannelNameTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series_channel_name(page_id INTEGER DEFAULT 0,target_app_id INTEGER DEFAULT 0,name_text TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_series_channel_name_pi_tai ON series_channel_name(page_id,target_app_id)");
    }
}
