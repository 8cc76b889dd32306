/*
 * Wraps single repository and DAO calls against the local database, either synchronously on a
 * connection the caller passes in or asynchronously on the application's executor. Each async
 * method submits a Runnable that opens a connection through DbConnectionManager, makes its
 * repository call and closes the connection in a finally block. The caller gets no result or
 * completion signal, and most failures only go to ErrorLogger. The sync methods neither open nor
 * close the connection they receive, so its lifetime stays with the caller. buildOrClause is a
 * separate string helper that builds an OR chain of equality tests for a SQL where clause.
 */
package com.bravano.vvportal.db;

import android.database.SQLException;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.database.AppIdentityProvider;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

public class DbTaskRunner {
    /**
     * Records the purchase, then checks that the book's data is present, and returns the
     * recordPurchase result when nothing overrides it. Only SQLException is caught here, so any
     * other runtime exception reaches the caller. The connection is used but left open.
     */
    public static long saveBookRecordSync(DbConnection conn, int memberId, int bookId, int bookType, int bookKind, String bookName, String bookAuthor, QRResult qrResult, boolean dataCheck) {
        // -1 is also the failure value: the result stays -1 if recordPurchase returns -1 or
        // throws.
        long result = -1;
        try {
            result = LocalDataRepository.getInstance().recordPurchase(conn, memberId, bookId, bookType);
            if (result != -1) {
                // existsOrRecover runs only after recordPurchase returns something other than -1,
                // and it receives the caller's dataCheck flag unchanged.
                boolean exists = DataWorker.existsOrRecover(conn, bookId, bookType, bookKind, bookName, bookAuthor, qrResult, dataCheck);
                // With dataCheck false, a missing book replaces the result with -66666, which is
                // distinct from -1. For example, a purchase result of 12 with exists false returns
                // -66666 when dataCheck is false and 12 when dataCheck is true.
                if (!dataCheck && !exists) {
                    result = -66666;
                }
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
        return result;
    }

    /**
     * Runs LocalDataRepository.clearSearchRecords on the executor and returns before that work
     * starts; any exception is logged and swallowed.
     */
    public static void clearAllBooksAsync() {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection bcd = DbConnectionManager.getInstance().openDatabase();
                try {
                    LocalDataRepository.getInstance().clearSearchRecords(bcd);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    // closeDatabase takes no argument, so every openDatabase here must be
                    // paired with exactly one close in finally, even when the work throws.
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Runs BookShelfDao.resetAddBookCount for bID in the background, with no result reported back.
     */
    public static void deleteBookDataAsync(final int bID) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection bcd = DbConnectionManager.getInstance().openDatabase();
                try {
                    BookShelfDao.getInstance().resetAddBookCount(bcd, bID);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Passes bookId and the isEpub flag to markMessageRead on the executor; nothing is reported
     * back to the caller.
     */
    public static void updateStatusAsync(final int bookId, final int isEpub) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection dbcon = DbConnectionManager.getInstance().openDatabase();
                try {
                    LocalDataRepository.getInstance().markMessageRead(dbcon, bookId, isEpub);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Saves the praise value off the calling thread. Only SQLException is caught, and it goes to
     * printStackTrace rather than ErrorLogger. Any other exception leaves run once finally has
     * closed the connection.
     */
    public static void updateRecordAsync(final int bookId, final int memberId, final int praise) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection dbcon = DbConnectionManager.getInstance().openDatabase();
                try {
                    LocalDataRepository.getInstance().savePraise(dbcon, bookId, memberId, praise);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Fire-and-forget form of saveBookRecordSync with dataCheck fixed to true, so the -66666
     * result cannot arise. The returned value is discarded.
     */
    public static void saveBookRecordAsync(final int userId, final int b_ID, final int b_TY, final int b_KI, final String b_NA, final String d_NA, final QRResult qrResult) {
        VVPApplication.instance.executor.execute(new Runnable() {

            public void run() {
                try {
                    DbConnection dbcon = DbConnectionManager.getInstance().openDatabase();
                    saveBookRecordSync(dbcon, userId, b_ID, b_TY, b_KI, b_NA, d_NA, qrResult, true);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Calls saveReadRecord with bookId and isFinished on the caller's connection and leaves that
     * connection open. Any exception, checked or runtime, is logged and swallowed.
     */
    public static void deleteItemSync(DbConnection con, int bookId, int isFinished) {
        try {
            LocalDataRepository.getInstance().saveReadRecord(con, bookId, isFinished);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Saves appInfo through AppIdentityProvider.saveAppInfo on the executor. appInfo is captured
     * by reference rather than copied, so it is read whenever the task runs.
     */
    public static void saveDownloadTaskAsync(final AppInfo appInfo) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    AppIdentityProvider.getInstance().saveAppInfo(con, appInfo);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Collects the ids whose read records are cleared. A progress with progressPage 1 contributes
     * only its item's id. Any other page value treats the item as a Series and contributes the id
     * of each of its books.
     */
    public static void syncChannelIdsAsync(final Progress progress) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                ArrayList<Integer> seriesIdList = null;
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    seriesIdList = new ArrayList<>();
                    // For example, progressPage 1 with item id 7 gives [7], while progressPage 2
                    // with a Series holding books 3 and 4 gives [3, 4].
                    if (progress.progressPage == 1) {
                        seriesIdList.add(progress.progressItem.id);
                    } else {
                        // If the item is not a Series, this cast throws ClassCastException; the
                        // catch below logs it and clearReadRecords is never called. A Series with
                        // no books passes an empty list.
                        Series s = (Series) progress.progressItem;
                        for (BookItem b : s.bookList) {
                            seriesIdList.add(b.id);
                        }
                    }

                    LocalDataRepository.getInstance().clearReadRecords(con, seriesIdList);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Hands the whole progress list to BookShelfDao.removeBooks in one task. The list is the
     * caller's own ArrayList, read later on the executor thread.
     */
    public static void saveRecordsAsync(final ArrayList<Progress> progressList) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    BookShelfDao.getInstance().removeBooks(con, progressList);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Inserts a record for bookId if none exists. Only when insertRecordIfNew returns something
     * other than -1 is that book marked as the application's current book.
     */
    public static void setCurrentBookAsync(final int bookId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    long _id = LocalDataRepository.getInstance().insertRecordIfNew(con, bookId);
                    if (_id != -1) {
                        // These application fields are written from the executor thread. When the
                        // insert returns -1 they keep their previous values.
                        VVPApplication.instance.currentBookSet = true;
                        VVPApplication.instance.currentBookId = bookId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Background counterpart to saveDownloadTaskAsync that calls updateAppInfo instead of
     * saveAppInfo.
     */
    public static void saveRecordAsync(final AppInfo appInfo) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    AppIdentityProvider.getInstance().updateAppInfo(con, appInfo);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }
    

    /**
     * Calls AppIdentityProvider.removeAppInfo for appInfo on the executor.
     */
    public static void removeRecordAsync(final AppInfo appInfo) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    AppIdentityProvider.getInstance().removeAppInfo(con, appInfo);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Passes key to saveSearchRecord in the background. key is not checked here, so a null or
     * empty value goes straight to the repository.
     */
    public static void deleteByKeyAsync(final String key) {
        VVPApplication.instance.executor.execute(new Runnable() {
            public void run() {
                DbConnection con = DbConnectionManager.getInstance().openDatabase();
                try {
                    LocalDataRepository.getInstance().saveSearchRecord(con, key);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void deleteByKeysAsync(final ArrayList<String> keys) {
        // A null or empty list submits no task at all, so no connection is opened.
        if (keys != null && !keys.isEmpty()) {
            VVPApplication.instance.executor.execute(new Runnable() {
                public void run() {
                    DbConnection con = DbConnectionManager.getInstance().openDatabase();
                    try {
                        LocalDataRepository.getInstance().saveSearchKeywords(con, keys);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    /**
     * Builds " wh = id or wh = id ..." from a comma-separated id string, to be placed inside a
     * where clause. Ids are appended exactly as split, including any spaces around them. A null or
     * empty catID returns an empty builder.
     */
    public static StringBuilder buildOrClause(String catID, String wh) {
        StringBuilder books = new StringBuilder();
        if (catID != null) {

            // split drops trailing empty strings, so "3,5," yields two ids, but "3,,5" keeps an
            // empty middle id.
            String[] gpcId = catID.split(",");
            if (!TextUtils.isEmpty(catID)) {
                for (String id : gpcId) {
                    books.append(" ").append(wh).append(" = ").append(id).append(" or");
                }
                // drop the trailing "or"
                books.deleteCharAt(books.length() - 1);
                // The two deletes remove "r" and then "o", leaving the space before them. For
                // example, "3,5" with wh "cat" gives " cat = 3 or cat = 5 " with a trailing space.
                books.deleteCharAt(books.length() - 1);
            }
        }
        return books;
    }

    /**
     * Calls updateCategoryCount first, then derives the result from status alone: 1 gives true,
     * and 2 or any other value gives false. A SQLException also yields false after logging, and
     * the update's own outcome never affects the result.
     */
    public static boolean updateAndCheckSync(DbConnection con, int bookId, int status, int isFavorite) {
        boolean exists = false;
        try {
            LocalDataRepository.getInstance().updateCategoryCount(con, bookId, isFavorite, status);
            if (status == 1) {
                exists = true;
            } else if (status == 2) {
                exists = false;
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
        return exists;
    }
}
