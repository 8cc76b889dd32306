/*
 * Keeps one display name per (page_id, target_app_id) pair in series_channel_name. saveChannelName
 * updates the row when hasChannelName finds one and inserts it otherwise, so repeated saves for
 * the same pair replace the name. saveChannelNameAsync runs the save on the RxJava io scheduler
 * and opens and closes its own connection through DbConnectionManager; the other methods use the
 * connection the caller passes in.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

public class SeriesChannelNameDao {

    /**
     * Returns the first matching name_text, or an empty string when no row matches or the cursor
     * is null.
     */
    public static String getChannelName(DbConnection c, int pageId, int targetAppId) {
        String name = "";
        String selection = "page_id =? AND "
                + "target_app_id =?";

        Cursor cursor = c.query("series_channel_name"
                , new String[]{"name_text"}
                , selection
                , new String[]{String.valueOf(pageId), String.valueOf(targetAppId)}
                , null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name_text"));
        }
        c.closeCursor(cursor);
        return name;
    }

    /**
     * Fire-and-forget: subscribe() is called with no callbacks, so the caller cannot tell when the
     * write has finished, and any exception is only logged.
     */
    public static void saveChannelNameAsync(int pageId, int targetAppId, String name) {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                final DbConnection c = DbConnectionManager.getInstance().openDatabase();
                try {
                    saveChannelName(c, pageId, targetAppId, name);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    // Closing in finally releases the connection opened above even when the save
                    // throws.
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public static void saveChannelName(DbConnection c, int pageId, int targetAppId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("target_app_id", targetAppId);
        cv.put("page_id", pageId);
        cv.put("name_text", name);

        // The existence check picks between update and insert; the two steps are separate
        // statements, not one atomic upsert.
        if (hasChannelName(c, pageId, targetAppId)) {
            c.update("series_channel_name",
                    cv,
                    "page_id =? AND " +
                            "target_app_id =?",
                    new String[]{String.valueOf(pageId), String.valueOf(targetAppId)});
        } else {
            c.insert("series_channel_name",
                    "target_app_id",
                    cv);
        }
    }

    /**
     * True when at least one row matches the pair; a null cursor gives false.
     */
    public static boolean hasChannelName(DbConnection c, int pageId, int targetAppId) {
        boolean exist = false;
        // 检测数据是否存在
        String selection = "page_id =? AND "
                + "target_app_id =?";

        Cursor cursor = c.query("series_channel_name"
                , new String[]{"name_text"}
                , selection
                , new String[]{String.valueOf(pageId), String.valueOf(targetAppId)}
                , null, null, null);
        if (cursor != null) {
            exist = cursor.getCount() != 0;
        }
        c.closeCursor(cursor);
        return exist;
    }
}
