/*
 * Copies one named file from the app's assets into a directory under the same name, replacing any
 * file already there.
 */
package com.bravano.vvportal.font;

import android.content.res.AssetManager;

import com.bravano.vvportal.VVPApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 复制Assets中的文件
 */
public class AssetCopier {
    /**
     * 从Assets文件夹中复制指定文件到目标目录
     */
    public static void copyAssetToFile(File root, String fileName) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        AssetManager am = VVPApplication.instance.getResources().getAssets();
        try {
            // The output file is created before the asset is opened, so a missing asset leaves an
            // empty file in root.
            out = new BufferedOutputStream(new FileOutputStream(new File(root, fileName)));
            in = new BufferedInputStream(am.open(fileName));

            // Bytes are copied one at a time through buffered streams, so the whole asset is never
            // held in memory.
            int singleChar;
            while ((singleChar = in.read()) != -1) {
                out.write(singleChar);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is printed and then rethrown to the caller; Java's precise rethrow keeps
            // the declared type to IOException.
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }
}
