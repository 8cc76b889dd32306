/*
 * Downloads one resource in the background with AsyncTask. It resumes into a .temp file from that
 * file's current length and renames it to the final file when the stream ends. onPostExecute
 * reports the outcome to a DownloadListener. The result is also kept, so a listener attached later
 * through setListener still receives it, and a null listener simply drops the callback.
 * Cancellation is checked before starting and after every buffer write, and any exception counts
 * as a failure.
 */
package com.bravano.vvportal.download3;

import android.os.AsyncTask;

import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final int taskId;
    private final String resourceKey;
    private DownloadListener listener;
    /**
     * Written only in onPostExecute. resultReady guards result, which stays null until then.
     */
    private Boolean result;
    private boolean resultReady;

    public DownloadTask(int taskId, String resourceKey, DownloadListener listener) {
        this.listener = listener;
        this.taskId = taskId;
        this.resourceKey = resourceKey;
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(taskId, resourceKey);
        }
    }

    private void notifyFailure() {
        if (listener != null) {
            listener.onFailure(taskId, resourceKey);
        }
    }

    /**
     * Each call made after a result is ready fires the new listener at once, so calling it twice
     * after completion notifies twice.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
        // Deliver a result that arrived before the listener was attached
        if (resultReady) {
            if (result) {
                notifySuccess();
            } else {
                notifyFailure();
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (isCancelled()) {
            return false;
        }

        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        InputStream is = null;

        try {
            File saveFile = FileCacheUtil.getFileWithExtension(taskId, resourceKey);
            // A null save path fails the task before any network call.
            if (saveFile == null) {
                return false;
            }

            String url = PdfDownloadUtil.getCachePath(resourceKey);

            URL urlObj = new URL(url);
            File tmpFile = new File(saveFile + ".temp");

            // Resume from the bytes already in the temp file
            long offset = PdfDownloadUtil.getFileLength(tmpFile);

            connection = PdfDownloadUtil.openRangeConnection(urlObj, -1, -1, offset);

            byte[] buffer = new byte[8 * 1024];
            // The file is opened at offset so new bytes follow the partial data. For example, a
            // 4096-byte temp file resumes writing at byte 4096.
            raf = PdfDownloadUtil.openFileAt(tmpFile, offset);

            is = connection.getInputStream();
            int length;

            while ((length = is.read(buffer)) != -1) {
                raf.write(buffer, 0, length);

                // Cancelling mid-stream returns false but leaves the partial temp file on disk,
                // ready for a later resume.
                if (isCancelled()) {
                    return false;
                }
            }

            if (isCancelled()) {
                return false;
            }

            if (tmpFile.renameTo(saveFile)) {
                return true;
            } else {
                // This exception only reaches the catch below, which turns it into false.
                throw new IOException("fail rename file  saveFile=" + saveFile.getAbsolutePath());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Close errors are printed and do not change the returned result.
                PdfDownloadUtil.closeStreams(is, raf, connection);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The result is kept before notifying, so setListener can replay it later.
        resultReady = true;
        this.result = result;
        if (this.result) {
            notifySuccess();
        } else {
            notifyFailure();
        }
    }

    public interface DownloadListener {
        void onSuccess(int taskId, String resourceKey);

        void onFailure(int taskId, String resourceKey);
    }
}
