/*
 * Downloads a URL into a cached file on a background thread and reports progress through the
 * default EventBus, resuming from a partial ".temp" file when one exists. downloadFile derives the
 * target path from the URL and asks for a range that starts at the temp file's current length. It
 * appends each chunk it reads to that file, then renames the file to the final name once the
 * stream ends. It posts a state event with code 1 when the transfer begins and a progress event
 * per chunk. It then posts code 3 with 100 on success, or code 2 with -1 on any failure, and both
 * of these last two arrive on the Android main thread.
 */
package com.bravano.vvportal.epubx.download;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;

import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.epubx.event.DownloadProgressEvent;
import com.bravano.vvportal.epubx.event.DownloadStateEvent;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class FileDownloader {
    @SuppressLint("CheckResult")
    public Disposable downloadFile(final int fileType, String urlString, final float fileSizeMB) {
        return
                Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
                    File fontFile = FileCacheUtil.getEpubFontFile(StringUtil.toFileKey(urlString));
                    File downloadFile = new File(fontFile.getAbsolutePath());
                    {
                        boolean isSuccess = false;
                        HttpURLConnection connection = null;
                        RandomAccessFile os = null;
                        InputStream is = null;
                        try {
                            URL url = new URL(urlString);
                            File tempFile = new File(downloadFile + ".temp");
                            EventBus.getDefault().post(new DownloadStateEvent(fileType, 1, 0));
                            // The length already on disk becomes both the range start and the
                            // write offset, so a later call continues where an earlier one
                            // stopped; nothing in this method deletes the temp file when a
                            // download fails.
                            long existSize = PdfDownloadUtil.getFileLength(tempFile);
                            connection = PdfDownloadUtil.openRangeConnection(url, -1L, -1L, existSize);
                            os = PdfDownloadUtil.openFileAt(tempFile, existSize);
                            is = connection.getInputStream();
                            int downloadedLength = 0;
                            int bufferSize = 8 * 1024;
                            byte[] bufferBytes = new byte[bufferSize];
                            int readBytes;
                            while ((readBytes = is.read(bufferBytes)) != -1) {
                                os.write(bufferBytes, 0, readBytes);
                                downloadedLength += readBytes;
                                // Percent counts only bytes read in this call, not the resumed
                                // prefix. Example: fileSizeMB 2 and 1,048,576 bytes read gives
                                // 1048576 / 2097152 * 100 = 50. With fileSizeMB 0 the float
                                // division yields Infinity.
                                float downloadPercent = (downloadedLength / (1024f * fileSizeMB * 1024)) * 100;
                                EventBus.getDefault().post(new DownloadProgressEvent(fileType, downloadPercent));
                            }
                            // 下载成功 临时文件变成最终文件
                            boolean res = tempFile.renameTo(downloadFile);
                            // A failed rename is turned into an exception so it takes the same
                            // failure path as a network or I/O error.
                            if (!res) {
                                throw new IOException("fail rename file  saveFile=" + downloadFile.getAbsolutePath());
                            }
                            isSuccess = true;

                        } catch (Exception e) {
                            // Every exception is printed and swallowed here; isSuccess stays
                            // false, so the emitter below reports an error.
                            e.printStackTrace();
                        } finally {
                            try {
                                PdfDownloadUtil.closeStreams(is, os, connection);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (isSuccess) {
                            emitter.onNext(true);
                        } else {
                            // The error carries no cause, so subscribers only learn that the
                            // download failed, and the error handler posts state code 2.
                            emitter.onError(new Throwable());
                        }
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> EventBus.getDefault().post(new DownloadStateEvent(fileType, 3, 100)),
                                throwable -> EventBus.getDefault().post(new DownloadStateEvent(fileType, 2, -1)));

    }

}
