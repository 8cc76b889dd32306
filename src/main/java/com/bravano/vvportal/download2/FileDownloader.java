/*
 * Streams book content over HTTP Range connections into local ".temp" files and renames each one
 * to its target name once it has been written in full, reporting progress through the owning
 * PdfDownloadThread. download and readIntoChunks spread one response across a list of PageEntry
 * chunk files: openChunkFile opens each chunk and finishChunk closes it. downloadFile and
 * streamToTempFile write a single file, with separate progress counters for each lesson type.
 * requestAuthKey blocks on a Volley RequestFuture to fetch an auth result and saves it unless a
 * cached file already exists. All of these read and write state held on thread, and they stop
 * early when thread.stopped or thread.queue.loading is set.
 */
package com.bravano.vvportal.download2;

import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonRequest;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.RequestFactory;
import com.bravano.vvportal.font.DocTypeUtil;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.download3.DownloadResultHandler;
import com.bravano.vvportal.download3.ProgressHelper;
import com.bravano.vvportal.download3.ResourceChecker;
import com.bravano.vvportal.exception.FontNotPreparedException;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.pdf.data.model.PageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

/**
 * 文件下载执行器，负责与服务器交互并将内容写入本地文件。
 * 支持断点续传（通过 {@link #downloadFile}）以及
 * 分块 PDF 下载（通过 {@link #download}）。
 */
public class FileDownloader {

    /** 分块下载时进度通知的字节间隔 */
    private long pdfNotifyStep;
    /** 分块下载时距上次进度通知已读取的字节数 */
    private long pdfNotifyBytes = 0;
    /** 文档类下载已读取的字节数 */
    private long docReadBytes = 0;
    /** 文档类下载上次通知的进度 */
    private float docProgress = 0;
    /** 类型 15 已读取的字节数 */
    private long imageReadBytes = 0;
    /** 类型 15 上次通知的进度 */
    private float imageProgress = 0;
    /** 类型 1 已读取的字节数 */
    private long mediaReadBytes = 0;
    /** 类型 1 上次通知的进度 */
    private float mediaProgress = 0;
    /** 整册下载进度通知的字节间隔 */
    private long bookNotifyStep = 0;
    /** 整册下载距上次通知已读取的字节数 */
    private long bookNotifyBytes = 0;
    /** 类型 8 已读取的字节数 */
    private long audioReadBytes = 0;
    /** 类型 8 上次通知的进度 */
    private float audioProgress = 0;
    /** 文档类下载进度通知的字节间隔 */
    private long docNotifyStep = 0;
    /** 文档类下载距上次通知已读取的字节数 */
    private long docNotifyBytes = 0;
    /** 课程分组进度通知的字节间隔 */
    private long groupNotifyStep = 0;
    /** 课程分组距上次通知已读取的字节数 */
    private long groupNotifyBytes = 0;
    /** 课程已读取的字节数 */
    private long lessonReadBytes = 0;
    /** 课程上次通知的进度 */
    private float lessonProgress = 0;

    /**
     * Owner whose fields (taskState, progress, pageItem, saveDir, queue, source, document) carry
     * all state shared with the rest of the download code.
     */
    private final PdfDownloadThread thread;

    FileDownloader(PdfDownloadThread thread) {
        this.thread = thread;
    }

    // ─── 分块 PDF 下载 ──────────────────────────────────────────────

    /**
     * 打开第 {@code pageIndex} 个分块文件准备写入，不截断、支持断点续传。
     *
     * @param chunk 分块条目列表
     * @param pageIndex 要打开的分块索引
     * @param startPos 写入起始位置（断点续传时跳过已下载部分）
     */
    private RandomAccessFile openChunkFile(ArrayList<PageEntry> chunk, int pageIndex, long startPos) throws IOException {
        // The chosen entry becomes thread.pageItem, and its temp file becomes thread.saveDir.
        // readIntoChunks and finishChunk read both afterwards, so they must point at the chunk
        // being written.
        thread.pageItem = chunk.get(pageIndex);

        // pageCount only grows while the queue works through its current list (position 0).
        if (thread.queue.position == 0) thread.progress.pageCount = thread.progress.pageCount + 1;
        // The reset runs before the two assignments below, so the new chunk's length and remaining
        // count are what stay in thread.progress.
        resetChunkProgress();

        // The chunk's byte range is inclusive, so start 0 and end 999 give a length of 1000.
        thread.progress.endTime = thread.pageItem.end - thread.pageItem.start + 1;
        // Bytes still to write into this chunk. With a length of 1000 and startPos 400, remaining
        // is 600. readIntoChunks compares it with progress.pageIndex.
        thread.progress.remaining = thread.progress.endTime - startPos;

        // Despite the field name, saveDir holds the chunk's temp file. finishChunk renames it to
        // chunk.path.
        thread.saveDir = new File(thread.pageItem.path + ".temp");
        // The file is positioned at startPos, so a resumed chunk continues after the bytes already
        // on disk.
        return PdfDownloadUtil.openFileAt(thread.saveDir, startPos);
    }

    /**
     * 重置分块下载的进度通知计数器。
     */
    private void resetPdfNotify() {
        // Called from readIntoChunks' finally block, so the next chunked download starts with zero
        // counts.
        pdfNotifyBytes = 0;
        pdfNotifyStep = 0;
    }

    /**
     * 关闭已写满的分块文件，重命名为目标文件并按需加载该分块。
     */
    private void finishChunk(DbConnection mainDb, DbConnection2 bookDb, RandomAccessFile raf, PageEntry chunk, File tempFile, PageTask lesson) throws FontNotPreparedException, IOException, ZipException {
        // The handle is closed here, so more bytes can only be written after openChunkFile opens
        // the next chunk.
        raf.close();

        // If the rename fails, the .temp file stays in place and the page number is reported in
        // the exception.
        if (!tempFile.renameTo(new File(chunk.path))) {
            throw new IOException("fail rename pdf file after download " + chunk.page);
        }

        // The chunk is parsed right away only for pages up to 3, when this book is open, or when
        // the queue renders in the background. Otherwise it is just renamed.
        if (chunk.page <= 3
                || (VVPApplication.instance.bookOpened && VVPApplication.instance.openedBookId == thread.source.bookId)
                || thread.queue.isRefresh) {
            // chunk.end + 1 is the byte count through the end of this chunk. With end 999, it
            // shows 1000.
            ProgressHelper.showResumeProgress(thread.document, thread.taskState, chunk.end + 1);
            // Loads the finished page. Success notifies the source that loading is done, and
            // failure goes to failParsing.
            if (thread.ensurePage(mainDb, bookDb, thread.source.bookName, lesson.bookId, lesson.fileName, chunk.page)) {
                ResourceChecker.notifyLoadingDone(thread.source);
            } else {
                thread.failParsing();
            }
        }
    }

    /**
     * 以 Range 请求下载 PDF 数据，并按分块写入本地文件。
     *
     * @param path 下载地址
     * @param startPos 断点续传起始位置
     * @param chunks 文件块列表
     */
    public void download(DbConnection mainDb, DbConnection2 bookDb, URL path, long startPos, long endPos, PageTask lesson, ArrayList<PageEntry> chunks) throws FontNotPreparedException, IOException, ZipException {

        // 检查网络状态
        if (ServerApi.trySyncOnWifi(true)) {
            // When trySyncOnWifi returns true, control passes to resumeDownloads and nothing is
            // downloaded in this call.
            DownloadDispatcher.resumeDownloads(bookDb, true);
            return;
        }
        thread.checkNetwork();

        // 下载准备
        InputStream input = null;
        HttpURLConnection con = null;
        // Zeroed here so that the logTraffic call in finally reports only this call's bytes,
        // whether it succeeds, fails or returns early.
        thread.taskState.chunkTrafficBytes = 0;

        try {
            File tempFile = new File(chunks.get(0).path);
            // Length of the first chunk's partial temp file, that is, the bytes of that chunk
            // already stored. It is used both for the Range request and as the resume offset in
            // readIntoChunks.
            long fileLen = PdfDownloadUtil.getFileLength(new File(tempFile.getAbsolutePath() + ".temp"));

            con = PdfDownloadUtil.openRangeConnection(path, startPos, endPos, fileLen);

            input = con.getInputStream();

            // Returning here still runs the finally block, which logs the zero traffic so far and
            // closes the connection.
            if (thread.stopped || thread.queue.loading) return;

            readIntoChunks(mainDb, bookDb, lesson, input, fileLen, chunks);
        } finally {
            // Runs on success, on an exception and on an early return. The media id argument is 0
            // for chunked downloads.
            StatisticsLogger.logTraffic(thread.source.bookId, thread.source.format, lesson.type, 0,
                    thread.taskState.chunkTrafficBytes, thread.source.startTime);

            PdfDownloadUtil.closeStreams(input, null, con);
        }
    }

    /**
     * 从网络流中读取数据，按分块列表逐块写入本地文件。
     * 处理跨分块边界的数据分割：超出当前分块的数据会写入后续分块。
     */
    private void readIntoChunks(DbConnection mainDb, DbConnection2 bookDb, PageTask lesson, InputStream input, long fileLen, ArrayList<PageEntry> chunks) throws FontNotPreparedException, IOException, ZipException {
        byte[] buffer = new byte[8192];
        int readLen;
        int fileIndex;
        long leftLen;
        long writeLen;
        // Bounds fileIndex. Once every chunk is finished, the method returns even if the stream
        // still has data.
        int totalChunks = chunks.size();
        // Only type 12 advances doneCount and the 1/36 notifications. Other types are still
        // written chunk by chunk.
        boolean isPdf = (lesson.type == 12);
        long diff;
        RandomAccessFile raf = null;

        // 计算进度通知的字节间隔：总字节数 / 36，即约每 1/36 通知一次
        pdfNotifyStep = thread.taskState.totalCount / 36;

        // The step is computed just above. If totalCount is 3600, the step is 100. Below 36 the
        // step is 0, so the check at the end of the loop fires after every read.
        pdfNotifyBytes = 0;

        // doneCount starts at the bytes already stored. With 400 stored and 600 read, it ends at
        // 1000.
        if (isPdf) thread.taskState.doneCount = fileLen;

        try {
            fileIndex = 0;
            // The first chunk is opened at fileLen, so its remaining count excludes the bytes
            // already stored. Later chunks are opened at 0.
            raf = openChunkFile(chunks, fileIndex, fileLen);
            // The label lets the spill-over loop below move on to the next network read.
            readLoop:
            while ((readLen = input.read(buffer)) != -1) {

                // Counts every byte read, including any read after the last chunk was filled.
                thread.taskState.chunkTrafficBytes = thread.taskState.chunkTrafficBytes + readLen;

                if (isPdf) {
                    thread.taskState.doneCount = thread.taskState.doneCount + readLen;
                    pdfNotifyBytes += readLen;
                }

                // Bytes read for the current chunk since its progress was reset. The three
                // branches compare this with remaining.
                thread.progress.pageIndex += readLen;

                if (thread.progress.remaining > thread.progress.pageIndex) {
                    // 当前分块尚未写满，继续写入
                    raf.write(buffer, 0, readLen);

                    // Live progress is shown only while pages 1 to 3 are being written.
                    if (thread.pageItem.page <= 3) {
                        ProgressHelper.showResumeProgress(thread.document, thread.taskState, thread.taskState.extraCount + thread.taskState.doneCount);
                    }
                } else if (thread.progress.remaining == thread.progress.pageIndex) {
                    // 当前分块恰好写满，完成并切换到下一块
                    raf.write(buffer, 0, readLen);
                    // The chunk is closed, renamed and possibly parsed, then its counters are
                    // cleared before the next chunk opens.
                    finishChunk(mainDb, bookDb, raf, thread.pageItem, thread.saveDir, lesson);
                    resetChunkProgress();

                    fileIndex++;
                    // Returning after the last chunk leaves any bytes still unread in the stream
                    // unused.
                    if (fileIndex >= totalChunks) return;
                    raf = openChunkFile(chunks, fileIndex, 0);
                } else {
                    // remaining < pageIndex：读到的数据超过了当前分块剩余空间，需要跨分块写入
                    fileLen = raf.getFilePointer();
                    diff = thread.progress.endTime - fileLen;
                    raf.write(buffer, 0, (int) diff);
                    finishChunk(mainDb, bookDb, raf, thread.pageItem, thread.saveDir, lesson);
                    resetChunkProgress();

                    // The leftLen bytes of buffer, starting at offset diff, belong to the
                    // following chunks. In the example above, leftLen is 150.
                    leftLen = readLen - diff;
                    while (leftLen != 0) {
                        fileIndex++;
                        if (fileIndex >= totalChunks) return;
                        raf = openChunkFile(chunks, fileIndex, 0);

                        // The new chunk was opened at 0, so remaining is its full length.
                        if (thread.progress.remaining > leftLen) {
                            // 剩余数据全部写入当前新分块，直接读取下一段数据
                            raf.write(buffer, (int) diff, (int) leftLen);
                            thread.progress.pageIndex += leftLen;
                            // This skips both the 1/36 progress check and the stop check for this
                            // read. Both run again on the next read that does not spill over.
                            continue readLoop;
                        } else {
                            // 剩余数据足够填满当前新分块，继续循环写下一块
                            writeLen = thread.progress.remaining;
                            raf.write(buffer, (int) diff, (int) writeLen);
                            finishChunk(mainDb, bookDb, raf, thread.pageItem, thread.saveDir, lesson);
                            resetChunkProgress();
                            diff += writeLen;
                            leftLen -= writeLen;
                            // 剩余数据恰好用完时打开下一个分块
                            if (leftLen == 0) {
                                // When leftLen reaches exactly 0, the next chunk is opened here,
                                // because the while loop exits without doing it.
                                fileIndex++;
                                if (fileIndex >= totalChunks) return;
                                raf = openChunkFile(chunks, fileIndex, 0);
                            }
                        }
                    }
                }

                // 每完成 1/36 总字节时按进度回调
                if (isPdf && pdfNotifyBytes >= pdfNotifyStep) {
                    // Resets the counter only after a notification, so leftover bytes beyond the
                    // step are dropped rather than carried forward.
                    ProgressHelper.advanceProgress(bookDb, thread.source, thread.taskState);
                    pdfNotifyBytes = 0;
                }

                // Checked only after the whole read has been written. The partial temp file stays
                // on disk, and its length is the resume offset next time.
                if (thread.stopped || thread.queue.loading) break;
            }
        } finally {
            // Guard against NPE if openChunkFile threw before assigning raf
            if (raf != null) raf.close();
            // Clears the step as well as the counter, so stale values never reach a later call.
            resetPdfNotify();
        }
    }

    /**
     * 将网络流写入临时文件后执行重命名并更新任务状态。
     * startPosition 为已下载的字节数。
     */
    private void streamToTempFile(DbConnection2 bookDb, PageTask lesson, InputStream input, RandomAccessFile raf, File tempFile, File saveFile, long startPosition, long contentLength) throws IOException {
        // 根据文档类型重置并初始化进度跟踪变量
        resetProgress();
        // When shouldReport returns false, lesson types outside 1, 15 and 101–103 report nothing,
        // but their bytes are still written and the file is still renamed.
        boolean flag = ProgressHelper.shouldReport(thread.taskState, lesson.type);

        if (lesson.type == 15) {

            // contentLength is the full file size (stored bytes plus response bytes), and the
            // counters start at startPosition. With 400 stored and a total of 1000, reading 100
            // gives 0.5.
            imageReadBytes = startPosition;

        } else if (lesson.type == 1) {

            // For type 1, existingSize records the full file size, not just this response.
            thread.taskState.existingSize = contentLength;
            mediaReadBytes = startPosition;

        } else if (lesson.type != 101 && lesson.type != 102 && lesson.type != 103) {
            if (flag) {
                if (DocTypeUtil.isSpecialType(lesson.type)) {
                    // Adds the bytes already stored, so they count toward the group's finished
                    // size.
                    thread.taskState.finishedSize = thread.taskState.finishedSize + startPosition;
                    // 每 1% 进度通知一次
                    groupNotifyStep = (long) (thread.taskState.totalSize / 100.0F);
                    lessonReadBytes = startPosition;

                    // Marks the lesson as started before any bytes are read.
                    DownloadDispatcher.notifyLessonStart(bookDb, lesson.bookId, lesson.pageNo);
                } else {
                    // 每 2% 进度通知一次
                    bookNotifyStep = (long) (thread.taskState.totalSize / 50.0F);

                    // Type 8 also reports item-level progress. Its counter starts at the stored
                    // bytes.
                    if (lesson.type == 8) {
                        audioReadBytes = startPosition;
                        DownloadDispatcher.notifyLessonState(bookDb, 1, lesson.bookId, lesson.mediaId);
                    }
                }
            }
        } else {

            // Types 101–103 count entries in bytes: totalEntries is the full size, and doneEntries
            // starts at the stored bytes.
            docReadBytes = startPosition;
            thread.taskState.totalEntries = contentLength;
            thread.taskState.doneEntries = startPosition;
            // 计算文档进度通知的字节步长
            docNotifyStep = (long) (thread.taskState.totalEntries / 99.0F);

        }

        byte[] buffer = new byte[8192];
        int bufferLength;

        // 从网络流读取数据写入临时文件
        while ((bufferLength = input.read(buffer)) != -1) {

            // Each read is written before the stop check, so the last block read stays in the temp
            // file.
            raf.write(buffer, 0, bufferLength);
            thread.taskState.fileTrafficBytes = thread.taskState.fileTrafficBytes + bufferLength;

            // Stopping here leaves the temp file unrenamed and skips the final progress calls. A
            // later downloadFile call resumes from its length.
            if (thread.stopped || thread.queue.loading) return;

            if (lesson.type == 15) {
                imageReadBytes = imageReadBytes + bufferLength;

                // Progress is shown only after it rises by more than 0.01. Going from 0.50 to
                // 0.505 shows nothing, while 0.52 updates the stored value.
                float nowProgressImage = (float) imageReadBytes / contentLength;
                if ((nowProgressImage - imageProgress) > 0.01F) {
                    ProgressHelper.showProgressFraction(thread.document, nowProgressImage);
                    imageProgress = nowProgressImage;
                }
            } else if (lesson.type == 1) {
                mediaReadBytes = mediaReadBytes + bufferLength;

                // Same 1% threshold as above, but the byte count is shown instead of the fraction.
                float nowProgressAud = (float) mediaReadBytes / contentLength;
                if ((nowProgressAud - mediaProgress) > 0.01F) {
                    ProgressHelper.showByteProgress(thread.document, thread.taskState, mediaReadBytes);
                    mediaProgress = nowProgressAud;
                }
            } else if (lesson.type != 101 && lesson.type != 102 && lesson.type != 103) {
                if (flag) {
                    // 分组下载进度回调
                    thread.taskState.finishedSize = thread.taskState.finishedSize + bufferLength;

                    if (DocTypeUtil.isSpecialType(lesson.type)) {
                        groupNotifyBytes += bufferLength;
                        // The step is 1% of totalSize. If totalSize is under 100 the step is 0,
                        // and a status change fires on every read.
                        if (groupNotifyBytes >= groupNotifyStep) {
                            ProgressHelper.onStatusChanged(thread.source, thread.document, thread.taskState, bookDb, lesson.type);
                            groupNotifyBytes = 0;
                        }

                        lessonReadBytes = lessonReadBytes + bufferLength;
                        float nowProgressGroup = (float) lessonReadBytes / contentLength;
                        if ((nowProgressGroup - lessonProgress) > 0.01F) {
                            // The percentage is truncated: a fraction of 0.257 is sent as 25.
                            DownloadDispatcher.notifyLessonProgress(bookDb, lesson.bookId, lesson.pageNo, (int) (100.0F * nowProgressGroup));
                            lessonProgress = nowProgressGroup;
                        }
                    } else {
                        // 整册下载进度回调(按照进度值来回调)
                        bookNotifyBytes += bufferLength;
                        // The step is 2% of totalSize. A totalSize of 5000 gives a status change
                        // about every 100 bytes.
                        if (bookNotifyBytes >= bookNotifyStep) {
                            ProgressHelper.onStatusChanged(thread.source, thread.document, thread.taskState, bookDb, lesson.type);
                            bookNotifyBytes = 0;
                        }
                        if (lesson.type == 8) {
                            audioReadBytes = audioReadBytes + bufferLength;
                            // This fraction uses lesson.fileSize, not contentLength, so it
                            // depends on that field matching the real size.
                            float nowProgressItem = (float) audioReadBytes / lesson.fileSize;
                            // Same 1% threshold, but against lesson.fileSize.
                            if (nowProgressItem - audioProgress > 0.01F) {
                                DownloadDispatcher.sendVideoProgress(lesson, 100.0F * nowProgressItem);
                                audioProgress = nowProgressItem;
                            }
                        }
                    }
                }
            } else {
                docReadBytes += bufferLength;

                // docReadBytes starts at the stored bytes, so this is a fraction of the whole
                // file.
                float nowProgressDoc = (float) docReadBytes / contentLength;
                if ((nowProgressDoc - docProgress) > 0.01F) {
                    ProgressHelper.showSecondaryFraction(thread.document, nowProgressDoc);
                    docProgress = nowProgressDoc;
                }
                thread.taskState.doneEntries = thread.taskState.doneEntries + bufferLength;
                docNotifyBytes += bufferLength;
                // The step is totalEntries / 99, so about 99 status changes are sent over a full
                // download. With a totalEntries of 9900, the step is 100.
                if (docNotifyBytes >= docNotifyStep) {
                    ProgressHelper.onStatusChanged(thread.source, thread.document, thread.taskState, bookDb, lesson.type);
                    docNotifyBytes = 0;
                }
            }
        }

        // 写入结束后将临时文件重命名为目标文件
        if (!tempFile.renameTo(saveFile)) {
            throw new IOException("fail rename file " + " saveFile=" + saveFile.getAbsolutePath());
        }

        // 下载完成后更新文档级别的进度
        if (lesson.type == 15) {

            // The final 100% calls below are sent even when the last increase stayed under the 1%
            // threshold.
            ProgressHelper.showProgressFraction(thread.document, 1.0F);

        } else if (lesson.type == 1) {

            ProgressHelper.showByteProgress(thread.document, thread.taskState, contentLength);

        } else if (lesson.type != 101 && lesson.type != 102 && lesson.type != 103) {
            if (flag) {
                // Lesson groups send the status change plus a lesson progress of exactly 100.
                if (DocTypeUtil.isSpecialType(lesson.type)) {
                    // 课程下的正常下载完毕
                    ProgressHelper.onStatusChanged(thread.source, thread.document, thread.taskState, bookDb, lesson.type);

                    DownloadDispatcher.notifyLessonProgress(bookDb, lesson.bookId, lesson.pageNo, 100);

                } else {
                    // 整册下载完毕
                    ProgressHelper.onStatusChanged(thread.source, thread.document, thread.taskState, bookDb, lesson.type);
                    if (lesson.type == 8) {
                        DownloadDispatcher.sendVideoProgress(lesson, 100.0F);
                    }
                }
            }
        } else {

            // Types 101–103 end with a full secondary fraction and one last status change.
            ProgressHelper.showSecondaryFraction(thread.document, 1.0F);
            ProgressHelper.onStatusChanged(thread.source, thread.document, thread.taskState, bookDb, lesson.type);

        }
    }

    /**
     * 重置当前分块的写入进度。
     */
    private void resetChunkProgress() {
        // Delegates to thread.progress, which holds the per-chunk counters that readIntoChunks
        // compares.
        thread.progress.reset();
    }

    /**
     * 重置所有进度跟踪变量为初始状态。
     */
    private void resetProgress() {
        // Called at the start of each streamToTempFile, so each file starts with fresh counters.
        // The chunk fields pdfNotifyStep and pdfNotifyBytes are not touched.
        docReadBytes = 0;
        docProgress = 0;
        imageReadBytes = 0;
        imageProgress = 0;
        mediaReadBytes = 0;
        mediaProgress = 0;
        bookNotifyStep = 0;
        bookNotifyBytes = 0;
        audioReadBytes = 0;
        audioProgress = 0;
        docNotifyStep = 0;
        docNotifyBytes = 0;
        groupNotifyStep = 0;
        groupNotifyBytes = 0;
        lessonReadBytes = 0;
        lessonProgress = 0;
    }

    // ─── 服务器交互 ─────────────────────────────────────────────────

    /**
     * 从服务器获取鉴权信息并保存（阻塞调用）。
     */
    public void requestAuthKey(DbConnection2 bookDb, PageTask lesson) throws IOException, InterruptedException, ExecutionException, JSONException {
        // 已存在则跳过
        File jsonFile = FileCacheUtil.getHashedBookFile(lesson.bookId, lesson.fileName);
        // An existing hashed file means the auth result was already saved, so nothing is
        // requested.
        if (jsonFile.exists()) return;

        if (thread.stopped || thread.queue.loading) return;

        // 检查网络状态
        if (ServerApi.trySyncOnWifi(true)) {
            // When trySyncOnWifi returns true, downloads are resumed and no auth key is fetched in
            // this call.
            DownloadDispatcher.resumeDownloads(bookDb, true);
        } else {
            thread.checkNetwork();

            // 获取资源的鉴权密钥
            RequestFuture<String> future = RequestFuture.newFuture();
            // The request parameters are passed to saveAuthFile along with the response.
            HashMap<String, String> params = RequestFactory.buildBookUserRequest(thread.source.bookId, thread.source.bookName, thread.source.bookType);
            // The future serves as both listener and error listener, so either outcome completes
            // it.
            JsonRequest request = new JsonRequest(1,
                    VVPApplication.instance.appConfig.serverUrl + "/index.php/manager/data/getAuthKey",
                    future, future, params);

            VVPApplication.instance.addRequest(request);
            // Blocks the calling thread until Volley delivers the response. A request error
            // surfaces as an ExecutionException.
            String result = future.get();

            // 统计鉴权响应大小
            StatisticsLogger.logTraffic(thread.source.bookId, thread.source.format, lesson.type, 0,
                    result.length(), thread.source.startTime);

            // 保存鉴权结果
            DownloadResultHandler.saveAuthFile(bookDb, result, params, thread.document);
        }
    }

    // ─── 单文件下载 ─────────────────────────────────────────────────

    /**
     * 单文件断点续传下载。
     * 检查网络、建立 Range 连接、将数据写入临时文件、完成后重命名。
     */
    public void downloadFile(DbConnection2 bookDb, URL path, long startPosition, long endPosition, PageTask lesson, File saveFile) throws IOException {

        // 检查网络状态
        if (ServerApi.trySyncOnWifi(true)) {
            DownloadDispatcher.resumeDownloads(bookDb, true);
            return;
        }
        thread.checkNetwork();

        InputStream input = null;
        RandomAccessFile raf = null;
        HttpURLConnection con = null;
        // Zeroed here so that the finally block logs only this call's bytes. streamToTempFile adds
        // to it on each read.
        thread.taskState.fileTrafficBytes = 0;

        try {
            // 通过 Range 请求从断点位置继续下载
            File tempFile = new File(saveFile.getAbsolutePath() + ".temp");
            // Bytes already stored in the temp file, which is the resume offset.
            long fileLen = PdfDownloadUtil.getFileLength(tempFile);

            // Receives the caller's range and the stored length, and the server responds from
            // there.
            con = PdfDownloadUtil.openRangeConnection(path, startPosition, endPosition, fileLen);

            // 在临时文件末尾创建 RandomAccessFile 进行写入
            raf = PdfDownloadUtil.openFileAt(tempFile, fileLen);

            // 获取本次响应的内容长度
            int contentLength = con.getContentLength();
            input = con.getInputStream();

            // An early return still runs the finally block, which logs traffic and closes the
            // connection, the file and the stream.
            if (thread.stopped || thread.queue.loading) return;

            // 通过 IO 流传输文件，实时回调进度
            streamToTempFile(bookDb, lesson, input, raf, tempFile, saveFile, fileLen, fileLen + contentLength);

        } finally {

            // 统计下载大小
            StatisticsLogger.logTraffic(thread.source.bookId, thread.source.format, lesson.type, lesson.mediaId,
                    thread.taskState.fileTrafficBytes, thread.source.startTime);

            PdfDownloadUtil.closeStreams(input, raf, con);
        }
    }
}
