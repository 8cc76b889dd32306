/*
 * Resolves where cached and downloaded files live, and provides file helpers for them. Most
 * directories sit under the app's external files directory and fall back to the app cache
 * directory when isSdCardMounted reports storage unavailable. Per-book paths all derive from
 * getBookDir()/<bookId>/..., and many file names are MD5 hashes of a URL or key, so the same input
 * always maps to the same file. Getters create the parent directories, not the files. The
 * remaining methods save bitmaps, delete by rename-then-delete, and read a length-prefixed string
 * stored at the end of a file.
 */
package com.bravano.vvportal.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.exception.SdCardNotMountedException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util2.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileCacheUtil {

    public static void deleteSearchXmlDir(int bookId) {
        File dir = new File(getBookDir(), bookId + File.separator + "searchXml");
        FileCacheUtil.deleteRecursively(dir);
    }

    /**
     * The directory name is the MD5 of the intended path string, giving <book dir>/<bookId>/<md5>.
     * On SdCardNotMountedException the app cache directory itself is used. The result is created
     * if missing.
     */
    public static File getMediaCacheDir(int bookId) {
        File bookCacheDir;
        try {
            // 使下面的 catch 子句在编译时成立
            if (false) {
                throw (SdCardNotMountedException) null;
            }
            File audioDir = getBookDir();
            String md5 = HashUtil.getStringMd5(audioDir.getAbsolutePath() + File.separator + bookId + File.separator + "mediaCache");
            bookCacheDir = new File(audioDir, bookId + File.separator + md5);
        } catch (SdCardNotMountedException e) {
            bookCacheDir = VVPApplication.instance.getCacheDir();
        }

        if (!bookCacheDir.exists()) {
            bookCacheDir.mkdirs();
        }

        return bookCacheDir;
    }

    public static File getImgCacheDir() {
        File f = null;
        if (isSdCardMounted()) {
            f = new File(getExternalFilesDir(), "imgcache");
            if (!f.exists()) f.mkdirs();
        }
        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    public static File getExternalFilesDir() {
        File f = VVPApplication.instance.getExternalFilesDir(null);
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getEpubFontFile(String url) {
        String md5 = getHashedName(url);
        return new File(getEpubFontDir(), md5);
    }

    public static File getEpubFontDir() {
        File fontDir = new File(getBookDir(), "epubFont");
        if (!fontDir.exists()) fontDir.mkdirs();
        return fontDir;
    }

    public static File getHdImgFile(int bookId, int pageNumber) {
        // Only the parent hdImg directory is created; the .hd file itself is left for the caller
        // to write.
        File file = new File(getBookDir(), bookId + File.separator + "hdImg" + File.separator + "g_" + pageNumber + ".hd");
        if (!file.exists()) ensureParentDir(file.getAbsolutePath());
        return file;
    }

    /**
     * Returns a format pattern rather than a real file: String.format(path, 5) yields
     * .../hdImg/g_5.hd, the same path getHdImgFile(bookId, 5) gives. The pattern path never exists
     * on disk, so the parent is always ensured.
     */
    public static String getHdImgPath(int bookId) {
        File file = new File(getBookDir(), bookId + File.separator + "hdImg" + File.separator + "g_%d.hd");
        if (!file.exists()) ensureParentDir(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public static File getSearchJsonFile(int bookId, int type) {
        File path = new File(getBookDir(), bookId + File.separator + "searchJSON" + File.separator + type);
        if (!path.exists()) ensureParentDir(path.getAbsolutePath());
        return path;
    }

    public static File getSearchContentDb(int bookId) {
        File file = new File(getBookDir(), bookId + File.separator + "searchJSON" + File.separator + "content.db");
        if (!file.exists()) ensureParentDir(file.getAbsolutePath());
        return file;
    }

    public static File getBookFile(int bookId, String fileName) {
        File file = new File(getBookDir(), bookId + File.separator + fileName);
        if (!file.exists()) ensureParentDir(file.getAbsolutePath());
        return file;
    }

    public static File getHashedBookFile(int bookId, String key) {
        String hash = getHashedName(key);
        return getBookFile(bookId, hash);
    }

    /**
     * Returns null when there is no dot or only a leading one, as in ".png". For "cover.jpg" the
     * result is <book dir>/<bookId>/md5("cover.jpg").jpg, and the parent is created by
     * getBookFile.
     */
    public static File getFileWithExtension(int bookId, String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex <= 0) {
            return null;
        }
        String suffix = fileName.substring(dotIndex);
        return new File(getHashedBookFile(bookId, fileName).getAbsolutePath() + suffix);
    }

    public static File getZipFile(int bookId, String fileName) {
        return getBookFile(bookId, getHashedName(fileName) + ".zip");
    }

    /**
     * Unlike getBlidDir, this does not create the directory.
     */
    public static File getBlisDir() {
        return new File(getExternalFilesDir(), "blis");
    }

    public static File getBlidDir() {
        File f = new File(getExternalFilesDir(), "blid");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getBookDir() {
        File f = null;
        if (isSdCardMounted()) {
            f = new File(getExternalFilesDir(), "book");
            if (!f.exists()) f.mkdirs();
        }

        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    public static File getHeadImgDir() {
        File f = null;
        if (isSdCardMounted()) {
            f = new File(getExternalFilesDir(), "headimg");
            if (!f.exists()) f.mkdirs();
        }
        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    public static File getStatisticDir() {
        File f = null;
        if (isSdCardMounted()) {
            f = new File(getExternalFilesDir(), "statistic");
            if (!f.exists()) f.mkdirs();
        }

        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    public static File getAboutDir() {
        File f = null;
        if (isSdCardMounted()) {
            f = new File(getExternalFilesDir(), "about");
            if (!f.exists()) f.mkdirs();
        }
        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    public static File getLogDir() {
        File f = null;
        if (isSdCardMounted()) {
            // The nested path is given with "/", and mkdirs creates both logtmp and log.
            f = new File(getExternalFilesDir(), "logtmp/log");
            if (!f.exists()) f.mkdirs();
        }

        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    public static File getLogZipDir() {
        File f = null;
        if (isSdCardMounted()) {
            f = new File(getExternalFilesDir(), "logtmp/zip");
            if (!f.exists()) f.mkdirs();
        }

        return f == null ? VVPApplication.instance.getCacheDir() : f;
    }

    /**
     * Cuts at the last "/", which callers rely on by passing absolute paths.
     */
    private static void ensureParentDir(String path) {
        File dir = new File(path.substring(0, path.lastIndexOf("/")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Reads two bytes low byte first: for example, bytes 0x03,0x00 give 3 and 0x00,0x01 give 256.
     */
    private static short readShortLittleEndian(byte[] bs, int i) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(bs[i]);
        bb.put(bs[i + 1]);
        return bb.getShort(0);
    }

    public static void saveBitmapAsJpeg(Bitmap bitmap, File output) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(output.getAbsolutePath());
            // Compresses at JPEG quality 80; write errors are logged, and the stream is closed in
            // finally on every path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
    }

    /**
     * The type is folded into the hashed name, so each (fileName, type) pair gets its own file:
     * "a.pdf" with type 2 becomes md5("a.pdf_2_merge").
     */
    public static File getMergedFile(int bookId, int type, String fileName) {
        fileName += "_" + type + "_merge";
        return FileCacheUtil.getBookFile(bookId, getHashedName(fileName));
    }

    public static void removeFile(File f) {
        if (f.exists()) {
            // Renaming first frees the original name at once, so a new file can be written there
            // while the renamed copy is deleted.
            File to = new File(f + "_rename_" + System.currentTimeMillis());
            f.renameTo(to);
            deleteRecursively(to);
        }
    }

    /**
     * Every call that finds storage unmounted logs an IllegalStateException, so callers that poll
     * this will log repeatedly.
     */
    public static boolean isSdCardMounted() {
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!mounted) {
            IllegalStateException ex = new IllegalStateException("device sd card is not mounted");
            ErrorLogger.log(ex);
        }
        return mounted;
    }

    /**
     * Returns 1 when everything was removed or the path did not exist, and 0 on the first failure.
     * After a failure in one child it stops without trying the remaining siblings or the directory
     * itself.
     */
    public static int deleteRecursively(File dir) {
        int result = 1;
        if (dir.exists()) {
            byte relation = 0;
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    int success = deleteRecursively(new File(dir, child));
                    if (success == relation) {
                        return 0;
                    }
                }
            }

            // Each entry is renamed to its path plus the current millis before delete, so deletion
            // acts on a name nothing else uses.
            File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
            if (!(dir.renameTo(to) && to.delete())) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * The file must end with a two-byte little-endian length L, preceded by L UTF-8 bytes. For
     * example, a tail of "abc" followed by 0x03,0x00 returns "abc". A file shorter than its stated
     * layout, or a negative length, makes seek or allocation throw; that is caught and null is
     * returned.
     */
    public static String readTrailingString(File file) {
        // The file is closed on both the success and the error path.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long fileLength = raf.length();

            byte[] bs2 = new byte[2];
            long pos2 = fileLength - bs2.length;
            raf.seek(pos2);
            raf.readFully(bs2);
            short sLength = readShortLittleEndian(bs2, 0);

            byte[] bs3 = new byte[sLength];
            raf.seek(pos2 - bs3.length);
            raf.readFully(bs3);
            return new String(bs3, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getHashedName(String str) {
        return HashUtil.getStringMd5(str);
    }

    public static File getHeadImgFile() {
        File dir = FileCacheUtil.getHeadImgDir();
        // Each user gets their own head image file; with no logged-in user the id is -1, so the
        // file is head_img-1.
        int id = VVPApplication.instance.user != null ? VVPApplication.instance.user.id : -1;
        return new File(dir, "head_img" + id);
    }

    public static File getCropHeadImgFile() {
        File dir = FileCacheUtil.getHeadImgDir();
        return new File(dir, "crop_head_img");
    }

    public static File getTempHeadImgFile() {
        File dir = FileCacheUtil.getHeadImgDir();
        return new File(dir, "temp_head_img");
    }

    /**
     * Takes the second field of the market data and keeps only the part after the first
     * underscore: "abc_def_x" becomes "def". Values that are empty or have no underscore are
     * returned unchanged.
     */
    public static String getMarketChannel(int appId) {
        String[] data = DemoTool.getMarketData(appId, VVPApplication.instance);
        String channel = data[1];
        if (!TextUtils.isEmpty(channel)) {
            String[] cs = channel.split("_");
            if (cs.length >= 2) channel = cs[1];
        }
        return channel;
    }

    public static File getTimestampedTempDir() {
        File baseTempDir = getStatisticDir();
        // Needs a logged-in user, because user.identifier is read directly; the name ends in epoch
        // seconds, so two calls within one second share a directory.
        String tempDirName = VVPApplication.instance.user.identifier + "_and" + (System.currentTimeMillis() / 1000);
        File tempDir = new File(baseTempDir, tempDirName);
        if (!tempDir.exists()) tempDir.mkdirs();
        return tempDir;
    }

    public static File getSystemInfoFile() throws SdCardNotMountedException {
        if (isSdCardMounted()) {
            File dir = new File(getExternalFilesDir(), "system");
            if (!dir.exists()) dir.mkdirs();
            return new File(dir, "systeminfo");
        }
        throw new SdCardNotMountedException();
    }

    /**
     * Unlike getSystemInfoFile, this targets Android/system under the shared storage root, not the
     * app's own files directory. Both throw when storage is not mounted.
     */
    public static File getExternalSystemInfoFile() throws SdCardNotMountedException {
        if (isSdCardMounted()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/system");
            if (!dir.exists()) dir.mkdirs();
            return new File(dir, "systeminfo");
        }
        throw new SdCardNotMountedException();
    }
}
