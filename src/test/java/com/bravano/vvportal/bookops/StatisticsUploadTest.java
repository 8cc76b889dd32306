package com.bravano.vvportal.bookops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Statistics events: StatisticsLogger holds them until twenty are pending, then StatsFileUtil
 * writes each kind to a file and StatsUploader PUTs it to the server's /statistic/ folder. The
 * app's executor is held back while the events are logged, to see when the batch goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest extends WithServer {

    @Test
    public void theTwentiethEventSendsTheBatch() throws Exception {
        VVPApplication app = VVPApplication.instance;
        Executor executor = app.executor;
        List<Runnable> held = new ArrayList<>();
        app.executor = held::add;
        try {
            // Events that earlier tests left pending go with a first batch, dropped here.
            while (held.isEmpty()) {
                StatisticsLogger.recordDetailView(1, 3, 2);
            }
            held.clear();
            for (int i = 0; i < 19; i++) {
                StatisticsLogger.recordDetailView(1001, 3, 1);
            }
            assertTrue(held.isEmpty());
            StatisticsLogger.logCollect(201, 3, 2);
            assertEquals(1, held.size());
        } finally {
            app.executor = executor;
        }
        executor.execute(held.get(0));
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

    private static int countFiles(File dir) {
        int n = 0;
        for (File f : dir.listFiles()) {
            n += f.isDirectory() ? countFiles(f) : 1;
        }
        return n;
    }
}
