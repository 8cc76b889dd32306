/*
 * Loads one page's book data on a background thread and, when asked and a user is logged in, also
 * loads that user's bookmarks, per-page checked states and the page's question map. It then hands
 * them to a listener on the main thread. loadInBackground opens two database connections and
 * closes both in its finally block. It returns a four-element array, which applyResult unpacks
 * into fields in the same order. Because the result is kept in fields, a listener attached later
 * through setListener still receives it.
 */
package com.bravano.vvportal.viewer.pdf;

import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionPageStateDao;

import java.util.ArrayList;
import java.util.HashMap;

public class PageLoadTask extends AsyncTask<Void, Void, Object[]> {

    private LoadListener listener;
    private boolean loadQuestions;
    /**
     * Set only by applyResult; once true, setListener delivers the stored result at once instead
     * of waiting.
     */
    private boolean loaded;
    private int pageNo;
    private int type;

    private BookItem pageData;
    private Object extra;
    private HashMap<Integer, Boolean> checkedStates;
    private HashMap<String, QuestionBankData> questionMap;

    public PageLoadTask(LoadListener listener, int pageNo, int type, boolean loadQuestions) {
        this.listener = listener;
        this.pageNo = pageNo;
        this.type = type;
        this.loadQuestions = loadQuestions;
    }

    public interface LoadListener {
        void onResult(BookItem pageData, Object extra, int type, boolean loadQuestions, HashMap<Integer, Boolean> checkedStates, HashMap<String, QuestionBankData> questionMap);
    }

    private void notifyListener() {
        if (listener != null) listener.onResult(pageData, extra, type, loadQuestions, checkedStates, questionMap);
    }

    /**
     * Replaces the listener, for example after the old one is detached; passing null just stops
     * delivery. If the load has already finished, the new listener is notified right away,
     * otherwise applyResult will notify it.
     */
    public void setListener(LoadListener listener) {
        this.listener = listener;
        if (loaded) notifyListener();
    }

    /**
     * The casts rely on the element order built in loadInBackground. An array of any other length
     * leaves the fields null, but the listener is still notified.
     */
    protected void applyResult(Object[] result) {
        loaded = true;
        if (result != null && result.length == 4) {
            pageData = (BookItem) result[0];
            extra = result[1];
            checkedStates = (HashMap<Integer, Boolean>) result[2];
            questionMap = (HashMap<String, QuestionBankData>) result[3];
        }
        notifyListener();
    }

    /**
     * Any exception inside the try is printed and swallowed, so any element of the returned array
     * may be null. The local pageData shadows the field, which is only set later by applyResult.
     */
    protected Object[] loadInBackground(Void... aVoid) {
        DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
        DbConnection conn = DbConnectionManager.getInstance().openDatabase();
        ArrayList list = null;
        HashMap<Integer, Boolean> checkedStateList = null;
        HashMap<String, QuestionBankData> map = null;
        BookItem pageData = null;
        try {
            pageData = LocalDataRepository.getInstance().loadBookWithAll(conn, conn2, pageNo);
            // Without a request for questions or a logged-in user, the last three array elements
            // stay null.
            if (loadQuestions && VVPApplication.instance.user != null) {
                int userId = VVPApplication.instance.user.id;
                DbTaskRunner.setCurrentBookAsync(pageNo);

                // type selects which bookmark query fills list; any other value leaves list null
                // while page states and the question map still load.
                if (type == 1) {
                    list = BookDao2.getInstance().queryEpubBookmarks(conn2, pageNo, userId);
                } else if (type == 0) {
                    list = BookDao2.getInstance().queryBookmarkPages(conn2, pageNo, userId);
                }
                checkedStateList = QuestionPageStateDao.getInstance().queryPageStates(conn2, pageNo, userId);
                map = QuestionDao.getInstance().queryQuestionMap(conn2, pageNo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }

        // Element order must match the indices that applyResult reads.
        return new Object[]{pageData, list, checkedStateList, map};
    }

    @Override
    protected Object[] doInBackground(Void... voids) {
        return loadInBackground(voids);
    }

    @Override
    protected void onPostExecute(Object[] result) {
        applyResult(result);
    }


}
