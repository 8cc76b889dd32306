/*
 * Runs data migrations by comparing a given installed version string against four fixed
 * thresholds. Each check is independent, so every threshold the version falls below triggers its
 * step. The database migrations are queued on the application executor rather than run by upgrade
 * itself. The EPUB style clearing runs inline. Each queued task opens its own connections and
 * closes them in finally, logging any exception.
 */
package com.bravano.vvportal.startup;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.font.FontManager;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppVersion;

import java.util.ArrayList;

public final class VersionUpgrader {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile VersionUpgrader instance = null;

    private VersionUpgrader() {
    }

    public static VersionUpgrader getInstance() {
        if (instance == null) {
            synchronized (VersionUpgrader.class) {
                if (instance == null) {
                    instance = new VersionUpgrader();
                }
            }
        }
        return instance;
    }

    /**
     * Marks every type-0 book in the secondary database as updated.
     */
    private void migrateLessonIds() {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                ArrayList<Integer> bookIdList = BookDao2.getInstance().queryBookIdsByType(conn2, 0);
                BookDao2.getInstance().markBooksUpdated(conn2, bookIdList);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Clears the main book table first. Then, for each type-0 book in the secondary database, it
     * updates the time, resets download status to 13 and deletes its files. An exception ends the
     * loop, leaving later ids unprocessed.
     */
    private void migrateItemData() {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
            DbConnection conn = DbConnectionManager.getInstance().openDatabase();
            try {
                BookDao.getInstance().clearAllBooks(conn);

                ArrayList<Integer> list = BookDao2.getInstance().queryBookIdsByType(conn2, 0);

                BookDao2.getInstance().updateBooksUpdateTime(conn2, list);

                for (int id : list) {
                    BookDao2.getInstance().resetFileDownloadStatus(conn2, id, 13);
                    StatsFileUtil.deleteCdhhFiles(id);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    private void migrateDownloadRecords() {
        VVPApplication.instance.executor.execute(() -> {
            // Holds PageLoader's lock for the whole deletion, so it cannot interleave with other
            // code synchronized on that lock.
            synchronized (PageLoader.getInstance().getLock()) {
                DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    ArrayList<Integer> bookIdList = BookDao2.getInstance().queryBookIdsByType(conn2, 1);

                    for (Integer id : bookIdList) {
                        BookDao2.getInstance().deleteBookData(conn2, id);
                        StatsFileUtil.deleteCacheById(id.intValue());
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    public void upgrade(String installedVersion) {
        AppVersion currentVersion = new AppVersion(installedVersion);

        if (currentVersion.isBefore(new AppVersion("2.19.0"))) {
            // Stored before the migration is queued, so the preference is set even if the
            // migration later fails.
            AppPreferences.setVersion219Stuff(1);
            migrateItemData();
        }

        if (currentVersion.isBefore(new AppVersion("2.22.0"))) {
            migrateLessonIds();
        }

        if (currentVersion.isBefore(new AppVersion("2.26.0"))) {
            migrateDownloadRecords();
        }

        if (currentVersion.isBefore(new AppVersion("2.26.4"))) {
            FontManager.clearEpubStyle();
        }
    }
}
