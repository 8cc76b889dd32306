/*
 * Unpacks a zip archive with zip4j into a target folder, can delete the archive afterwards, and
 * returns FileUtil.getDeepestFilePath for that folder. The public extract methods wrap extractZip,
 * which validates the archive, creates the folder and extracts.
 */
package com.bravano.vvportal.util2;

import java.io.File;

public class ZipUtil {

    /**
     * Always requests deletion of the source after a successful extraction.
     */
    public static String extractAndRead(File srcZip, File desPath) throws net.lingala.zip4j.exception.ZipException {
        return extractAndDeleteSource(srcZip, desPath, true);
    }

    public static String extractAndDeleteSource(File srcZip, File desPath, boolean deleteSrcFile) throws net.lingala.zip4j.exception.ZipException {
        // A missing source or a directory skips both extraction and deletion, but the path lookup
        // under desPath still runs.
        if (srcZip.exists() && srcZip.isFile()) {
            extractZip(srcZip, desPath, "");

            if (deleteSrcFile) srcZip.delete();
        }

        return FileUtil.getDeepestFilePath(desPath);
    }

    private static void extractZip(File srcZip, File desPath, String password) throws net.lingala.zip4j.exception.ZipException {
        net.lingala.zip4j.core.ZipFile zFile = new net.lingala.zip4j.core.ZipFile(srcZip);

        if (zFile.isValidZipFile()) {
            // If zip file valid
            if (!desPath.exists()) desPath.mkdirs();

            if (zFile.isEncrypted()) zFile.setPassword(password.toCharArray());

            zFile.extractAll(desPath.getAbsolutePath());

        } else {
            // An invalid archive throws here, so the delete step in extractAndDeleteSource is
            // never reached and the source file is kept.
            throw new net.lingala.zip4j.exception.ZipException("压缩文件不合法,可能被损坏.");
        }
    }

    public static boolean isValidZip(File f) throws net.lingala.zip4j.exception.ZipException {
        net.lingala.zip4j.core.ZipFile zFile = new net.lingala.zip4j.core.ZipFile(f);
        return zFile.isValidZipFile();
    }

}
