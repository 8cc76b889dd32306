/*
 * Downloads one cached file over HTTP into a ".temp" file beside the target, then renames it into
 * place. The work is exposed as a cold Observable that emits one Boolean and completes. The
 * current temp length goes to openRangeConnection, and the file is opened at that offset, so an
 * interrupted transfer can continue where it stopped. Exceptions are printed rather than passed to
 * onError, so subscribers see failure as false.
 */
package com.bravano.vvportal.download3;

import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class SafeFileDownloader {

    public static Observable<Boolean> downloadToFile(final int privateFileType, final String originalFileName) {

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                RandomAccessFile raf = null;
                InputStream is = null;
                HttpURLConnection conn = null;

                boolean success = false;

                try {
                    final File toFile = FileCacheUtil.getFileWithExtension(privateFileType, originalFileName);

                    // A null target skips the transfer, and false is emitted.
                    if (toFile != null) {
                        final String path = PdfDownloadUtil.getCachePath(originalFileName);

                        URL url = new URL(path);

                        final File tmpFile = new File(toFile + ".temp");
                        final long tmpFileLength = PdfDownloadUtil.getFileLength(tmpFile);

                        conn = PdfDownloadUtil.openRangeConnection(url, -1, -1, tmpFileLength);
                        raf = PdfDownloadUtil.openFileAt(tmpFile, tmpFileLength);
                        is = conn.getInputStream();

                        final byte[] buffer = new byte[8192];
                        int len = 0;
                        // Copies up to 8192 bytes at a time until the end of the stream, writing
                        // after the bytes already in the temp file.
                        while ((len = is.read(buffer)) != -1) {
                            raf.write(buffer, 0, len);
                        }

                        // success is set only after the rename. A failed rename throws into the
                        // catch below and leaves the temp file in place for a later resume.
                        if (!tmpFile.renameTo(toFile)) {
                            throw new IOException("fail rename file  saveFile=" + toFile.getAbsolutePath());
                        } else {
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Streams and the connection are closed before anything is emitted, on
                        // both the success and the failure path.
                        PdfDownloadUtil.closeStreams(is, raf, conn);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                emitter.onNext(success);
                emitter.onComplete();
            }
        });
    }


}
