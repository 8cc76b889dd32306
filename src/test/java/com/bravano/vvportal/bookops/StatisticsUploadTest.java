package com.bravano.vvportal.bookops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.FromStart;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Statistics events: StatisticsLogger holds them until twenty are pending, then StatsFileUtil
 * writes each kind to a file and StatsUploader PUTs it to the server's /statistic/ folder. The
 * app's executor is held back while the events are logged, to see when the batch goes.
 */
public class StatisticsUploadTest extends FromStart {

    @Test
    public void theTwentiethEventSendsTheBatch() throws Exception {
        VVPApplication app = VVPApplication.instance;
        Executor executor = app.executor;
        List<Runnable> held = new ArrayList<>();
        // Every job the app hands its executor now lands in this list instead of running, so the
        // test can see exactly when a batch is queued.
        app.executor = held::add;
        try {
            // Events that earlier tests left pending go with a first batch, dropped here.
            while (held.isEmpty()) {
                StatisticsLogger.recordDetailView(1, 3, 2);
            }
            held.clear();
            // Nineteen events stay under the threshold of twenty, so nothing may be queued yet.
            for (int i = 0; i < 19; i++) {
                StatisticsLogger.recordDetailView(1001, 3, 1);
            }
            assertTrue(held.isEmpty());
            // The twentieth event is of another kind and still completes the batch: one job
            // carries all kinds.
            StatisticsLogger.logCollect(201, 3, 2);
            assertEquals(1, held.size());
        } finally {
            // Restored in finally so a failed assert leaves the real executor in place for later
            // tests.
            app.executor = executor;
        }
        // The held job runs only after the real executor is back.
        executor.execute(held.get(0));
        // One file per kind: 19 browse_detail records and 1 add_to_shelf record.
        waitFor(() -> server.statistics().size() == 2);

        for (Map.Entry<String, String> file : server.statistics().entrySet()) {
            JSONArray records = new JSONArray(file.getValue());
            if (file.getKey().startsWith("browse_detail_")) {
                assertEquals(19, records.length());
                assertEquals(1001, records.getJSONObject(0).getInt("TI"));
                assertEquals(1, records.getJSONObject(0).getInt("TT"));
            } else {
                assertTrue(file.getKey(), file.getKey().startsWith("add_to_shelf_"));
                assertEquals(1, records.length());
                assertEquals(201, records.getJSONObject(0).getInt("TI"));
                assertEquals(2, records.getJSONObject(0).getInt("TT"));
            }
        }
        // The files were sent as they were written; none stay behind.
        waitFor(() -> countFiles(FileCacheUtil.getStatisticDir()) == 0);
    }

    @Test
    public void aBookAddedToTheShelfFromItsDetailIsCounted() throws Exception {
        Activity store = startApp();
        View root = shown(store);
        tap(root, "Search books");
        waitFor(() -> store.findViewById(R.id.et_search) != null);
        ((EditText) store.findViewById(R.id.et_search)).setText("Lighthouse");
        click(store.findViewById(R.id.btn_search));
        tap(store.findViewById(R.id.rv_search), "The Lighthouse Keeper");
        waitFor(() -> find(root, "Price: 3.50") != null);
        tap(root, "Add to shelf");

        // The reader browses on (each detail page opened is counted) until a batch goes.
        waitFor(() -> {
            // One more detail view per pass, so within twenty passes the pending count reaches
            // twenty and the shelf event goes with it.
            StatisticsLogger.recordDetailView(1003, 3, 1);
            return shelfRecord() != null;
        });
        JSONObject added = shelfRecord();
        assertEquals(1, added.getInt("TT"));
        // The install's company and app type, learned on this first start.
        assertEquals(7, added.getInt("AC"));
        assertEquals(1, added.getInt("AM"));
    }

    // The server's add-to-shelf record of book 1001, or null.
    private JSONObject shelfRecord() {
        try {
            for (Map.Entry<String, String> file : server.statistics().entrySet()) {
                JSONArray records = new JSONArray(file.getValue());
                // The name check is in the loop condition, so records in files of other kinds are
                // never read.
                for (int i = 0; file.getKey().startsWith("add_to_shelf_") && i < records.length(); i++) {
                    if (records.getJSONObject(i).getInt("TI") == 1001) {
                        return records.getJSONObject(i);
                    }
                }
            }
            return null;
        } catch (org.json.JSONException e) {
            // Rethrown unchecked so waitFor's lambda can call this without declaring
            // JSONException.
            throw new AssertionError(e);
        }
    }

    private static int countFiles(File dir) {
        int n = 0;
        for (File f : dir.listFiles()) {
            // Files in subfolders count; the folders themselves do not.
            n += f.isDirectory() ? countFiles(f) : 1;
        }
        return n;
    }
}
