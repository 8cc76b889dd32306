package com.bravano.vvportal.util2;

import java.io.File;

public class ZipUtil {

    public static String extractAndRead(File srcZip, File desPath) throws net.a.a.c.a_2 {
        return extractAndDeleteSource(srcZip, desPath, true);
    }

    /**
     * A missing or non-file srcZip skips extraction but still returns the deepest file path under
     * desPath.
     */
    public static String extractAndDeleteSource(File srcZip, File desPath, boolean deleteSrcFile) throws net.a.a.c.a_2 {
        if (srcZip.exists() && srcZip.isFile()) {
            extractZip(srcZip, desPath, "");

            if (deleteSrcFile) srcZip.delete();
        }

        return FileUtil.getDeepestFilePath(desPath);
    }

    private static void extractZip(File srcZip, File desPath, String password) throws net.a.a.c.a_2 {
        net.a.a.a.c zFile = new net.a.a.a.c(srcZip);

        // An invalid archive throws before desPath is created.
        if (zFile.b()) {
            // If zip file valid
            if (!desPath.exists()) desPath.mkdirs();

            // An empty password is supplied when the archive reports encryption.
            if (zFile.a()) zFile.a(password.toCharArray());

            zFile.a(desPath.getAbsolutePath());

        } else {
            throw new net.a.a.c.a_2("压缩文件不合法,可能被损坏.");
        }
    }

    public static boolean isValidZip(File f) throws net.a.a.c.a_2 {
        net.a.a.a.c zFile = new net.a.a.a.c(f);
        return zFile.b();
    }

}
