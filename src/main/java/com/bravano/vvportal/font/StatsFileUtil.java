/*
 * Builds statistics files and error logs on storage, uploads and archives them, and clears cache
 * directories. Statistic records enter through exportAllStats or exportUsedBandStats, which call
 * one save method per record type. Each save method turns every record into a JSON object through
 * putCommonFields plus its own keys, writes the array to a ".sta" file in a timestamped temp dir,
 * and then, through writeStatsFile and sendStatEvent, passes the same array to StatsUploader under
 * an action name chosen by a numeric id. Error reports go through reportError into a separately
 * named ".slog" file, while the remaining methods zip directories, PUT paired files and delete
 * cache folders by renaming them aside first. Record fields and the error header read
 * VVPApplication.instance, so its user, appConfig and marketId must be set before stats are saved.
 */
package com.bravano.vvportal.font;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.session.StatsSession;
import com.bravano.vvportal.database.StatsUploader;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.exception.SdCardNotMountedException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.model.AddToShelfStat;
import com.bravano.vvportal.statistic.model.BookmarkStat;
import com.bravano.vvportal.statistic.model.ClickLinkStat;
import com.bravano.vvportal.statistic.model.FirstWakeSleepAppStat;
import com.bravano.vvportal.statistic.model.MediaMovStat;
import com.bravano.vvportal.statistic.model.MediaMp3Stat;
import com.bravano.vvportal.statistic.model.OpenCloseBookStat;
import com.bravano.vvportal.statistic.model.ShareStat;
import com.bravano.vvportal.statistic.model.UsedBandStat;
import com.bravano.vvportal.statistic.model.ViewDetailStat;
import com.bravano.vvportal.statistic.model.ViewPageStat;
import com.bravano.vvportal.statistic.model.WakeSleepAppStat;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.HashUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and there are no fields, so all shared state comes from
 * VVPApplication.instance and FileCacheUtil.
 */
public final class StatsFileUtil {
    
    /**
     * Adds up the lengths of all plain files under dir by recursing into each subdirectory, so
     * directory entries themselves add nothing. A path that does not exist yields 0.
     */
    public static long calcFolderSize(File dir, AsyncTask task) {
        long size = 0;
        if (dir.exists()) {
            // Cancellation is checked once, on entry to each directory. After a cancel, every
            // deeper call returns 0, but the loop that is already running still adds the lengths
            // of its remaining plain files, so the result is a partial sum.
            if (task != null && task.isCancelled()) {
                return size;
            }
            
            File[] files = dir.listFiles();
            for (File f: files) {
                if (f.isDirectory()) {
                    size += calcFolderSize(f, task);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }
    
    /**
     * Writes only the used-band file, with id 11, into a new timestamped temp dir and returns that
     * dir. With a null or empty list the dir is still returned, but this call puts no file in it.
     */
    public static File exportUsedBandStats(StatsSession session, ArrayList<UsedBandStat> ubs)
            throws IOException, JSONException {
        File dir = FileCacheUtil.getTimestampedTempDir();
        saveUsedBandStats(session, ubs, dir, "_and" + System.currentTimeMillis());
        return dir;
    }
    
    /**
     * Writes one ".sta" file per non-empty list into a single new temp dir and returns the dir for
     * zipping or upload. Used-band stats are not part of this call and go through
     * exportUsedBandStats.
     */
    public static File exportAllStats(StatsSession session, ArrayList<FirstWakeSleepAppStat> fwss, ArrayList<WakeSleepAppStat> wsss, ArrayList<AddToShelfStat> atss,
                                      ArrayList<ViewDetailStat> vds, ArrayList<OpenCloseBookStat> ocbs, ArrayList<ViewPageStat> vps, ArrayList<ClickLinkStat> cls,
                                      ArrayList<MediaMp3Stat> mms1, ArrayList<MediaMovStat> mms2, ArrayList<ShareStat> shares, ArrayList<BookmarkStat> bss)
            throws IOException, JSONException {
        File dir = FileCacheUtil.getTimestampedTempDir();
        // One suffix shared by every file of this export, so all of them carry the same "_and"
        // plus millisecond value and can be told apart from other exports.
        String extraName = "_and" + System.currentTimeMillis();
        
        // The saves run in this fixed order. A JSONException from any record, or an IOException
        // thrown while closing a writer, stops all later saves, and the files already written stay
        // in dir.
        saveFirstWakeSleepAppStats(session, fwss, dir, extraName);
        saveWakeSleepAppStats(session, wsss, dir, extraName);
        saveAddToShelfStats(session, atss, dir, extraName);
        saveViewDetailStats(session, vds, dir, extraName);
        saveOpenCloseBookStats(session, ocbs, dir, extraName);
        saveViewPageStats(session, vps, dir, extraName);
        saveClickLinkStats(session, cls, dir, extraName);
        saveMediaMp3Stats(session, mms1, dir, extraName);
        saveMediaMovStats(session, mms2, dir, extraName);
        saveShareStats(session, shares, dir, extraName);
        saveBookmarkStats(session, bss, dir, extraName);

        return dir;
    }
    
    public static void clearStatsCaches() {
        try {
            FileCacheUtil.getBookDir();
            FileCacheUtil.getHeadImgDir();
            FileCacheUtil.getImgCacheDir();
            FileCacheUtil.getStatisticDir();
            FileCacheUtil.getLogDir();
            FileCacheUtil.getLogZipDir();
        } catch (Exception e) {
            ErrorLogger.log(e);
            Toast.makeText(VVPApplication.instance, R.string.sts_14001, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the cache folder named after the book id inside the book dir. The blid dir is
     * emptied first in every case, even when no folder for this id exists.
     */
    public static void deleteCacheById(int bId) {
        clearTempDir();
        File bookDir = new File(FileCacheUtil.getBookDir().getAbsolutePath(), String.valueOf(bId));
        if (bookDir.exists()) {
            // The folder is moved to a unique "_delete" plus millis name before the recursive
            // delete, so the original path is freed as soon as the rename succeeds. Unlike
            // clearCacheDir, the per-id folder is not recreated.
            File temp = new File(bookDir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            bookDir.renameTo(temp);
            FileCacheUtil.deleteRecursively(temp);
        }
    }

    /**
     * Saves the bitmap as a JPEG at the fixed head-image file path, overwriting whatever
     * FileCacheUtil keeps there.
     */
    public static void saveBitmap(Bitmap bitmap) {
        FileCacheUtil.saveBitmapAsJpeg(bitmap, FileCacheUtil.getHeadImgFile());
    }

    /**
     * Same pattern as every save method: do nothing for a null or empty list, otherwise build one
     * JSON object per record with the common fields plus its own keys, and hand the array to
     * writeStatsFile. Bookmark records add TC, BI, BV, AP and AS.
     */
    private static void saveBookmarkStats(StatsSession session, ArrayList<BookmarkStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (BookmarkStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("BV", fws.bookVersion);
                jsonObject.put("AP", fws.actionPage);
                jsonObject.put("AS", fws.actionState);
                
                ja.put(jsonObject);
            }
            
            // With extraName "_and1234" this gives "bookmark_and1234.sta". The suffix keeps the
            // files of one export distinct from those of earlier exports.
            String fileName = "bookmark" + extraName + ".sta";
            File f = new File(dir, fileName);
            // Id 9 makes sendStatEvent upload this array under the action "bookmark".
            writeStatsFile(session, ja, f, 9);
        }
    }

    /**
     * Writes the whole array as one JSON text to f, replacing any existing content, and then
     * uploads it. An IOException while opening or writing is logged and swallowed, so callers
     * carry on with the next type.
     */
    private static void writeStatsFile(StatsSession session, JSONArray ja, File f, int statsId) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(f));
            writer.write(ja.toString());
            writer.flush();
            // The upload is issued only after the write and flush succeed. A failed write
            // therefore sends nothing for this type.
            sendStatEvent(session, statsId, ja);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            // Closing can still throw an IOException out of this method, after the upload has
            // already been handed off.
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Maps the numeric id passed by each save method to the action name used by the uploader. 3 is
     * the view-detail records ("browse_detail"), 6 and 7 are the mp3 and movie records
     * ("click_audio", "click_video"), 10 is open/close book and 11 is used-band ("flow_download").
     */
    private static void sendStatEvent(StatsSession session, int statsId, JSONArray ja) {
        String action = null;

        switch (statsId) {
        case 0:
            action = "first_wake_sleep_app";
            break;
        case 1:
            action = "wake_sleep_app";
            break;
        case 2:
            action = "add_to_shelf";
            break;
        case 3:
            action = "browse_detail";
            break;
        case 4:
            action = "view_page";
            break;
        case 5:
            action = "click_link";
            break;
        case 6:
            action = "click_audio";
            break;
        case 7:
            action = "click_video";
            break;
        case 8:
            action = "share";
            break;
        case 9:
            action = "bookmark";
            break;
        case 10:
            action = "open_close_book";
            break;
        case 11:
            action = "flow_download";
            break;
        // Any id outside 0 to 11 leaves action null, and the array is still passed to upload with
        // that null action.
        default:
            break;
        }

        // The same JSONArray that was just written to disk is uploaded, so the file and the upload
        // carry identical records.
        StatsUploader.getInstance().upload(session, action, ja);
    }

    /**
     * Archives the direct children of dir into zipFile and then deletes dir itself. A path that is
     * not a directory is just deleted, with nothing archived.
     */
    public static void zipDirectory(File dir, File zipFile, String password) throws ZipException {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            ArrayList<File> fileList = new ArrayList<>();

            // listFiles returns null when the directory cannot be read. In that case nothing is
            // zipped, but dir is still deleted below.
            if (files != null) {
                Collections.addAll(fileList, files);

                if (!fileList.isEmpty()) {
                    zipFiles(zipFile, password, fileList);
                }
            }

            // This runs whether or not anything was archived, so an empty dir simply disappears.
            // If zipFiles throws, the exception leaves before this line and dir stays.
            FileCacheUtil.deleteRecursively(dir);
        } else {
            dir.delete();
        }
    }
    
    /**
     * Like zipDirectory, but archives at most three children and keeps dir itself, emptying it
     * afterwards.
     */
    public static void zipPartialDirectory(File dir, File zipFile, String password) throws ZipException {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            ArrayList<File> fileList = new ArrayList<>();

            if (files != null) {
                // only the first three files go into the archive
                for (int i = 0; i < files.length; i++) {
                    fileList.add(files[i]);
                    
                    // Stops after the third file has been added. A dir with one or two entries
                    // ends the loop naturally with all of them. listFiles gives no guaranteed
                    // order, so which three are taken is not set by name.
                    if (i == 2) {
                        break;
                    }
                }

                if (!fileList.isEmpty()) {
                    zipFiles(zipFile, password, fileList);
                }
            }

            // The listing is read again and every child is deleted, including any beyond the three
            // archived. If zipFiles threw, this point is never reached and nothing is deleted.
            files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                FileCacheUtil.deleteRecursively(files[i]);
            }
        } else {
            dir.delete();
        }
    }

    /**
     * Adds the given files to zipFile with normal-level Deflate compression, encrypting them only
     * when a password is given.
     */
    private static void zipFiles(File zipFile, String password, ArrayList<File> fileList) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // A null or empty password leaves the archive unencrypted. Otherwise the standard zip
        // encryption method is used.
        if (!TextUtils.isEmpty(password)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
        }

        ZipFile zip4jFile = new ZipFile(zipFile);
        zip4jFile.addFiles(fileList, parameters);
    }
    
    /**
     * Replaces out's content with str in the platform default charset. Unlike writeStatsFile,
     * IOExceptions reach the caller, and the writer is closed in every case.
     */
    public static void writeStringToFile(String str, File out) throws IOException {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(out));
            bw.write(str);
            bw.flush();
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * Uploads each file in list together with the map entry stored under that file's name, with
     * baseUrl plus the name forming each URL. For example, with list [a] and map {a: imgA, b:
     * imgB}, a and then imgA are PUT, both are deleted only if both succeed, and imgB is deleted
     * without upload.
     */
    public static void uploadFiles(String baseUrl, HashMap<String, File> map, ArrayList<File> list) throws IOException {
        // Entries are removed only from the copy, so lookups in map stay complete and the copy
        // ends up holding only the entries that no list file matched.
        HashMap<String, File> mapCopy = new HashMap<String, File>(map);

        for (File file : list) {
            String name = file.getName();
            File imgFile = map.get(name);

            // A list file with no matching map entry is deleted without being uploaded.
            if (imgFile == null) {
                file.delete();
                continue;
            }

            // The entry is removed before uploading, so a pair whose upload fails keeps both files
            // on disk for a later attempt instead of the map file being deleted below.
            mapCopy.remove(name);

            // The map file is sent only after the list file succeeds. Both local copies are
            // removed only when both PUTs return 2xx.
            if (uploadFile(baseUrl + name, file)) {
                if (uploadFile(baseUrl + imgFile.getName(), imgFile)) {
                    file.delete();
                    imgFile.delete();
                }
            }
        }

        // Deletes the map files that never had a list file under their key.
        for (String name : mapCopy.keySet()) {
            File file = mapCopy.get(name);

            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Adds the fields shared by every stat record. The device type field is 912 on a pad and 911
     * otherwise. The per-record arguments fill only UI, AT and OI. The rest comes from the
     * application instance, so user must be non-null here.
     */
    private static void putCommonFields(JSONObject jsonObject, String OI, int UI, long AT) throws JSONException {
        jsonObject.put("AC", VVPApplication.instance.user.companyId);
        jsonObject.put("AI", 123456789);
        jsonObject.put("AM", VVPApplication.instance.appConfig.appType);
        jsonObject.put("AR", VVPApplication.instance.user.regionId);
        jsonObject.put("UI", UI);
        jsonObject.put("DT", VVPApplication.instance.user.appToken);
        jsonObject.put("DO", 902);
        jsonObject.put("DV", VVPApplication.instance.user.deviceVersion);
        jsonObject.put("AT", AT);
        jsonObject.put("DI", DisplayUtil.isPad() ? 912 : 911);
        jsonObject.put("OI", OI);
        jsonObject.put("MK", VVPApplication.instance.marketId);
    }

    // ======================
    // 错误上报
    // ======================

    private static void writeErrorLogHeader(StackTraceElement[] elements, String extra1, String extra2, FileWriter bw) throws IOException {
        // Local time with an underscore between date and time, so the date line contains no
        // spaces.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        // user can be null at the time of logging, for example during early start-up.
        // -1 and "-1" are written in their place instead of failing.
        int appType = VVPApplication.instance.user == null ? -1 : VVPApplication.instance.appConfig.appType;
        String appPackageName = VVPApplication.instance.getPackageName();
        String appToken = VVPApplication.instance.user == null ? "-1" : VVPApplication.instance.user.appToken;
        String deviceToken = VVPApplication.instance.user == null ? "-1" : VVPApplication.instance.user.deviceToken;
        int userId = VVPApplication.instance.user == null ? -1 : VVPApplication.instance.user.id;

        // One key:value line per field in this order, then extra1 and extra2 as raw lines, then
        // one line per stack frame.
        bw.write("date:" + date + "\n");
        bw.write("app_name:" + VVPApplication.instance.getString(R.string.app_name) + "\n");
        bw.write("app_id:123456789\n");
        bw.write("app_version:" + com.android.awsomedemo.DemoTool.socialETeemo() + "\n");
        bw.write("app_package_name:" + appPackageName + "\n");
        bw.write("app_type:" + appType + "\n");
        bw.write("app_market:" + VVPApplication.instance.marketId + "\n");
        bw.write("app_token:" + appToken + "\n");
        bw.write("device_token:" + deviceToken + "\n");
        bw.write("user_id:" + userId + "\n");
        bw.write("os_version:" + Build.MODEL + "_" + Build.VERSION.RELEASE + "\n");
        bw.write("device_pad_type:" + DisplayUtil.isPad() + "\n");
        bw.write(extra1 + "\n");
        bw.write(extra2 + "\n");
        
        for (StackTraceElement element : elements) {
            bw.write(element.toString() + "\n");
        }
        
        // The writer is flushed but not closed here. reportError owns it and closes it.
        bw.flush();
    }

    /**
     * Same as reportError with an empty tip, so the first extra line begins with "(-.-)".
     */
    public static boolean reportException(Throwable t) {
        return reportError(t, "");
    }

    /**
     * Prints the stack trace and, when external storage is mounted, writes a log file with the
     * device header and the trace into the log dir. The return value reports only whether t was
     * non-null, not whether a file was written.
     */
    public static boolean reportError(Throwable t, String tip) {
        if (t == null) return false;

        t.printStackTrace();
        StackTraceElement[] elements = t.getStackTrace();
        // With tip "sync" and message "timeout" the line becomes "sync(-.-)timeout". A null
        // message is appended as the text "null" by string concatenation.
        String extra1 = tip + "(-.-)" + t.getMessage();
        String extra2 = t.getLocalizedMessage();

        // Without mounted storage nothing is written, and true is still returned below.
        if (FileCacheUtil.isSdCardMounted()) {
            // The name is a hash of a random UUID plus ".slog", so each report goes to its own new
            // file instead of overwriting an earlier one.
            String fileName = HashUtil.getStringMd5(UUID.randomUUID().toString()) + ".slog";
            File dirFile = FileCacheUtil.getLogDir();

            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            FileWriter bw = null;
            File f = new File(dirFile, fileName);

            try {
                bw = new FileWriter(f);
                writeErrorLogHeader(elements, extra1, extra2, bw);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return true;
    }
    
    /**
     * Empties the blid dir and the whole book dir, recreating the book dir empty so later code can
     * write into it again. The result is whatever count FileCacheUtil.deleteRecursively returns
     * for the moved-aside tree.
     */
    public static int clearCacheDir() {
        clearTempDir();
        
        File bookDir = FileCacheUtil.getBookDir();
        // Unlike deleteCacheById and clearDataDir, there is no exists check before the rename.
        File temp = new File(bookDir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
        bookDir.renameTo(temp);
        int num = FileCacheUtil.deleteRecursively(temp);
        bookDir.mkdirs();
        
        return num;
    }

    /**
     * Deletes only files directly inside the book's folder whose names end in ".cdhh", matched
     * case-sensitively. Subfolders are not searched, and a missing folder does nothing.
     */
    public static void deleteCdhhFiles(int blId) {
        File bookDir = new File(FileCacheUtil.getBookDir().getAbsolutePath(), String.valueOf(blId));
        
        if (bookDir.exists()) {
            File[] files = bookDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".cdhh");
                }
            });
            
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Share records add TC, BI, BV, AP and SI. Id 8 uploads them under "share".
     */
    private static void saveShareStats(StatsSession session, ArrayList<ShareStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (ShareStat s : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, s.operationId, s.userId, s.actionTime);
                
                jsonObject.put("TC", s.targetCategory);
                jsonObject.put("BI", s.bookId);
                jsonObject.put("BV", s.bookVersion);
                jsonObject.put("AP", s.actionPage);
                jsonObject.put("SI", s.shareId);
                
                ja.put(jsonObject);
            }
            
            String fileName = "share" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 8);
        }
    }
    
    /**
     * PUTs the raw bytes of file to url and returns true only for a 2xx response. A malformed url
     * throws MalformedURLException before the try block, so that IOException reaches the caller
     * instead of being turned into false.
     */
    public static boolean uploadFile(String url, File file) throws IOException {
        URL serverUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Connect and read each time out after 30 seconds, and a timeout is caught below and
        // turned into false.
        connection.setConnectTimeout(30*1000);
        connection.setReadTimeout(30*1000);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        try {
            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            int i;
            // Copies one byte at a time; the buffered streams on both sides keep this from
            // becoming one system call per byte.
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
            
            bos.flush();
            bos.close();
            
            int code = connection.getResponseCode();
            // The status code is checked by its first digit, so 200 or 204 give true and 304 or
            // 500 give false.
            return String.valueOf(code).startsWith("2");
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * Empties the head-image dir by moving it aside and deleting it, then recreates it empty.
     * Nothing happens when it does not exist.
     */
    public static void clearDataDir() {
        File dataDir = FileCacheUtil.getHeadImgDir();
        
        if (dataDir.exists()) {
            File temp = new File(dataDir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            dataDir.renameTo(temp);
            FileCacheUtil.deleteRecursively(temp);
            dataDir.mkdirs();
        }
    }
    
    /**
     * Movie records add TC, BI, BV, AP, AMI (media id) and IT (play time), the same keys as the
     * mp3 records. Id 7 uploads them as "click_video".
     */
    private static void saveMediaMovStats(StatsSession session, ArrayList<MediaMovStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (MediaMovStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("BV", fws.bookVersion);
                jsonObject.put("AP", fws.actionPage);
                jsonObject.put("AMI", fws.mediaId);
                jsonObject.put("IT", fws.playTime);
                
                ja.put(jsonObject);
            }
            
            String fileName = "mediaMov" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 7);
        }
    }

    /**
     * Deletes every entry inside the external files dir when storage is mounted, otherwise inside
     * the app's internal cache dir. The root dir itself is kept.
     */
    public static void clearAppCacheDir() {
        File cacheDir;

        if (FileCacheUtil.isSdCardMounted()) {
            cacheDir = FileCacheUtil.getExternalFilesDir();
        } else {
            cacheDir = VVPApplication.instance.getCacheDir();
        }

        File[] cacheFiles = cacheDir.listFiles();

        if (cacheFiles != null && cacheFiles.length != 0) {
            for (File file : cacheFiles) {
                FileCacheUtil.deleteRecursively(file);
            }
        }
    }
    
    /**
     * Mp3 records use the same keys as the movie records. Id 6 uploads them as "click_audio".
     */
    private static void saveMediaMp3Stats(StatsSession session, ArrayList<MediaMp3Stat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (MediaMp3Stat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("BV", fws.bookVersion);
                jsonObject.put("AP", fws.actionPage);
                jsonObject.put("AMI", fws.mediaId);
                jsonObject.put("IT", fws.playTime);
                
                ja.put(jsonObject);
            }
            
            String fileName = "mediaMp3" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 6);
        }
    }
    
    /**
     * Empties the blid dir by renaming it aside, deleting the moved copy and recreating the dir.
     * Both deleteCacheById and clearCacheDir call it before touching the book dir.
     */
    private static void clearTempDir() {
        File blidDir = FileCacheUtil.getBlidDir();
        
        if (blidDir.exists()) {
            File temp = new File(blidDir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            blidDir.renameTo(temp);
            FileCacheUtil.deleteRecursively(temp);
            blidDir.mkdirs();
        }
    }
    
    /**
     * Click-link records add TC, BI, BV, AP and AL (the link URL). Id 5 uploads them as
     * "click_link".
     */
    private static void saveClickLinkStats(StatsSession session, ArrayList<ClickLinkStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (ClickLinkStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("BV", fws.bookVersion);
                jsonObject.put("AP", fws.actionPage);
                jsonObject.put("AL", fws.linkUrl);
                
                ja.put(jsonObject);
            }
            
            String fileName = "clickLink" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 5);
        }
    }
    
    /**
     * View-page records carry IP (page index) and PN (page number) in place of AP. Id 4 uploads
     * them as "view_page".
     */
    private static void saveViewPageStats(StatsSession session, ArrayList<ViewPageStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (ViewPageStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("BV", fws.bookVersion);
                jsonObject.put("IP", fws.pageIndex);
                jsonObject.put("PN", fws.pageNo);
                
                ja.put(jsonObject);
            }
            
            String fileName = "viewPage" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 4);
        }
    }
    
    /**
     * Open/close-book records carry both AP and IP plus OO for open or close. Id 10 uploads them
     * as "open_close_book".
     */
    private static void saveOpenCloseBookStats(StatsSession session, ArrayList<OpenCloseBookStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (OpenCloseBookStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("AP", fws.actionPage);
                jsonObject.put("BV", fws.bookVersion);
                jsonObject.put("IP", fws.pageIndex);
                jsonObject.put("OO", fws.openOrClose);
                
                ja.put(jsonObject);
            }
            
            String fileName = "openCloseBook" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 10);
        }
    }
    
    /**
     * Used-band records reuse key IT for the start time, the key the media records use for play
     * time, and add ET and SZ. Id 11 uploads them as "flow_download". Only exportUsedBandStats
     * reaches this method.
     */
    private static void saveUsedBandStats(StatsSession session, ArrayList<UsedBandStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (UsedBandStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("BI", fws.bookId);
                jsonObject.put("IT", fws.startTime);
                jsonObject.put("ET", fws.endTime);
                jsonObject.put("SZ", fws.size);
                
                ja.put(jsonObject);
            }
            
            String fileName = "usedBand" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 11);
        }
    }
    
    /**
     * View-detail records add only TC, TI and TT. Id 3 uploads them under "browse_detail", not
     * under a view-detail name.
     */
    private static void saveViewDetailStats(StatsSession session, ArrayList<ViewDetailStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (ViewDetailStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("TI", fws.targetId);
                jsonObject.put("TT", fws.targetType);
                
                ja.put(jsonObject);
            }
            
            String fileName = "viewDetail" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 3);
        }
    }
    
    /**
     * Add-to-shelf records use the same three keys as view-detail records. Id 2 uploads them as
     * "add_to_shelf".
     */
    private static void saveAddToShelfStats(StatsSession session, ArrayList<AddToShelfStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (AddToShelfStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("TC", fws.targetCategory);
                jsonObject.put("TI", fws.targetId);
                jsonObject.put("TT", fws.targetType);
                
                ja.put(jsonObject);
            }
            
            String fileName = "addToShelf" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 2);
        }
    }
    
    /**
     * Wake/sleep records add only OO. Id 1 uploads them as "wake_sleep_app".
     */
    private static void saveWakeSleepAppStats(StatsSession session, ArrayList<WakeSleepAppStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (WakeSleepAppStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("OO", fws.openOrClose);
                
                ja.put(jsonObject);
            }
            
            String fileName = "wakeSleepApp" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 1);
        }
    }
    
    /**
     * First wake/sleep records add OC and OV, the OS code and version fields. Id 0 uploads them as
     * "first_wake_sleep_app".
     */
    private static void saveFirstWakeSleepAppStats(StatsSession session, ArrayList<FirstWakeSleepAppStat> list, File dir, String extraName) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray ja = new JSONArray();
            
            for (FirstWakeSleepAppStat fws : list) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, fws.operationId, fws.userId, fws.actionTime);
                
                jsonObject.put("OC", fws.osCode);
                jsonObject.put("OV", fws.osVersion);
                
                ja.put(jsonObject);
            }
            
            String fileName = "firstWakeSleepApp" + extraName + ".sta";
            File f = new File(dir, fileName);
            writeStatsFile(session, ja, f, 0);
        }
    }
}
