/*
 * Prepares font directories on disk by two routes. getFontDir copies a bundled zip asset into the
 * book directory and extracts it whenever the target directory is missing, empty or has an
 * unexpected entry count. ensureFontReady checks a per-book zip stored beside its destination
 * directory and re-extracts it after verifying its MD5 against the name part of fontPath. If that
 * verification fails, the zip is deleted, the book's update status is set to 1 in the database and
 * FontNotPreparedException is thrown.
 */
package com.bravano.vvportal.font;

import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.exception.FontNotPreparedException;
import com.bravano.vvportal.exception.SdCardNotMountedException;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.HashUtil;
import com.bravano.vvportal.util2.ZipUtil;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;
import android.database.SQLException;

public class FontManager {
    /**
     * Matching is exact and case-sensitive; any other name yields 0, and a null name throws
     * NullPointerException.
     */
    public static int getFontCode(String fontName) {
        if (fontName.equals("SIMKAI.woff2")) {
            return 3;
        } else if (fontName.equals("SSJT.woff2")) {
            return 2;
        } else if (fontName.equals("SIMYOU.woff2")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the absolute path of bookDir/baseDirName, re-extracting it from the matching asset
     * zip when it is absent, not a directory or empty. With checkCount it must hold exactly 18
     * entries, all regular files; without it, exactly 3 entries of any kind. Any other shape
     * triggers a full re-extraction.
     */
    private static String ensureFontDir(File bookDir, String baseDirName, boolean checkCount) throws IOException, ZipException {
        String zipFileName = baseDirName + ".zip";
        File fontSourceFile = new File(bookDir, zipFileName);
        File fontDestFile = new File(bookDir, baseDirName);

        if (!fontDestFile.exists() || !fontDestFile.isDirectory()) {
            extractFontZip(bookDir, zipFileName, fontSourceFile, fontDestFile);
        } else {
            // 目标目录存在
            File[] records = fontDestFile.listFiles();
            if (records == null || records.length == 0) {
                extractFontZip(bookDir, zipFileName, fontSourceFile, fontDestFile);
            } else {
                if (checkCount) {
                    if (records.length == 18) {
                        boolean shouldRefreshFont = false;
                        for (File record : records) {
                            if (!record.isFile()) {
                                shouldRefreshFont = true;
                                break;
                            }
                        }
                        if (shouldRefreshFont) {
                            extractFontZip(bookDir, zipFileName, fontSourceFile, fontDestFile);
                        }
                    } else {
                        extractFontZip(bookDir, zipFileName, fontSourceFile, fontDestFile);
                    }
                } else {
                    if (records.length != 3) {
                        extractFontZip(bookDir, zipFileName, fontSourceFile, fontDestFile);
                    }
                }
            }
        }
        return fontDestFile.getAbsolutePath();
    }

    /**
     * true selects basefont with the strict 18-file check; false selects epubBook with the 3-entry
     * check.
     */
    public static String getFontDir(boolean baseOrEpub) throws IOException, ZipException {
        String baseDirName;
        if (baseOrEpub) {
            baseDirName = "basefont";
        } else {
            baseDirName = "epubBook";
        }
        File bookDir = FileCacheUtil.getBookDir();
        return ensureFontDir(bookDir, baseDirName, baseOrEpub);
    }

    /**
     * 去掉存在本地的Epub样式文件
     */
    public static void clearEpubStyle() {
        try {
            // The directory name is the MD5 of the literal text epubStyle.js, not of any file
            // content; failures are printed and ignored.
            String epubStyleMD5 = HashUtil.getStringMd5("epubStyle.js");
            File bookDir = FileCacheUtil.getBookDir();
            String targetDir = "epubBook" + File.separator + epubStyleMD5;
            FileCacheUtil.deleteRecursively(new File(bookDir, targetDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always ends by throwing, after deleting the zip and setting the book's update status to 1. A
     * SQLException from the update closes the database but does not prevent the throw.
     */
    private static void failFontLoad(File sourceFile, int bookId) throws FontNotPreparedException {
        // 删除缓存的Zip
        FileCacheUtil.deleteRecursively(sourceFile);
        DbConnection2 conn = DbConnectionManager2.getInstance().openDatabase();
        try {
            BookDao2.getInstance().updateBookUpdateStatus(conn, bookId, 1);
        } catch (SQLException e) {
            DbConnectionManager2.getInstance().closeDatabase();
            e.printStackTrace();
        }
        throw new FontNotPreparedException("字体出错");
    }

    private static void prepareFontDir(File destinationFile, File sourceFile, String fontPath, int bookId) throws FontNotPreparedException, ZipException {
        // Clearing and recreating the directory before verification means that a rejected zip
        // leaves an empty destination directory.
        FileCacheUtil.deleteRecursively(destinationFile);
        destinationFile.mkdirs();

        verifyFontZip(destinationFile, sourceFile, fontPath, bookId);
    }

    private static void extractFontZip(File bookDir, String fileName, File sourceFile, File destinationFile) throws IOException, ZipException {
        // Clearing the destination first keeps stale files from an earlier extraction out of
        // ensureFontDir's count checks.
        FileCacheUtil.deleteRecursively(destinationFile);
        destinationFile.mkdirs();

        unzipFont(bookDir, fileName, sourceFile, destinationFile);
    }

    /**
     * Expects the zip at destinationPath plus .zip. A missing directory, or a missing or invalid
     * zip, leads to verification and extraction. Otherwise the zip's trailing string is read as
     * the expected entry count, and a count that differs from the directory listing leads to the
     * same rebuild.
     */
    public static void ensureFontReady(String destinationPath, String fontPath, int bookId) throws FontNotPreparedException, ZipException {
        File destinationDir = new File(destinationPath);
        File sourceZipFile = new File(destinationPath + ".zip");
        // 检查解压路径内的字体是否有损
        if (!destinationDir.exists() || !destinationDir.isDirectory() || !sourceZipFile.exists() || !sourceZipFile.isFile() || !ZipUtil.isValidZip(sourceZipFile)) {
            prepareFontDir(destinationDir, sourceZipFile, fontPath, bookId);
        } else {
            // -1 marks an unreadable count: if the trailing text does not parse, the existing
            // directory is kept as it is. For example, a trailing 12 with 11 entries in the
            // listing forces a rebuild.
            int fontSumFile = -1;
            String fontZipSum = FileCacheUtil.readTrailingString(sourceZipFile);
            try {
                fontSumFile = Integer.parseInt(fontZipSum);
            } catch (Exception ignored) {
            }

            if (fontSumFile != -1) {
                // 获取解压文件数量
                String[] children = destinationDir.list();
                if (children == null || children.length == 0 || children.length != fontSumFile) {
                    prepareFontDir(destinationDir, sourceZipFile, fontPath, bookId);
                }
            }
        }
    }

    private static void verifyFontZip(File destinationFile, File sourceFile, String fontPath, int bookId) throws FontNotPreparedException, ZipException {
        //  判断是否损坏
        if (!sourceFile.exists() || !sourceFile.isFile() || !ZipUtil.isValidZip(sourceFile)) {
            failFontLoad(sourceFile, bookId);
        } else {
            // The expected hash is the part of fontPath between the last slash and .font, so
            // a/b/XYZ.font gives XYZ; it is compared with the zip's MD5 ignoring case.
            String fontMD5 = HashUtil.getFileMd5(sourceFile);
            int angle = fontPath.lastIndexOf("/") + 1;
            int angle2 = fontPath.lastIndexOf(".font");
            String nowMD5 = fontPath.substring(angle, angle2);
            if (fontMD5.equalsIgnoreCase(nowMD5)) {
                // 解压到目标路径
                ZipUtil.extractAndDeleteSource(sourceFile, destinationFile, false);
            } else {
                // md5不对
                failFontLoad(sourceFile, bookId);
            }
        }
    }

    /**
     * Deletes any existing zip and writes a fresh copy of the same-named asset into bookDir.
     * sourceFile must be bookDir/zipFileName, as ensureFontDir builds it, so that the extraction
     * reads that copy.
     */
    private static void unzipFont(File bookDir, String zipFileName, File sourceFile, File destinationFile) throws IOException, ZipException {
        // 源文件存在,先清掉
        if (sourceFile.exists()) {
            FileCacheUtil.deleteRecursively(sourceFile);
        }
        // 从Assets复制到书籍目录
        AssetCopier.copyAssetToFile(bookDir, zipFileName);
        // 解压到目标路径
        ZipUtil.extractAndRead(sourceFile, destinationFile);
    }
}
