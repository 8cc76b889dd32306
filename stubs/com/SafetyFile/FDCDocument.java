package com.SafetyFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the SafetyFile file-protection library (native, not available here).
 * A protected page body is stored without its first bytes, which are kept in the book's auth
 * file; fileRebirth puts them back in front of the body, in place.
 */
public class FDCDocument {
    private final String path;
    private boolean freed;

    public FDCDocument(String path) {
        this.path = path;
    }

    // Writes the first len bytes of head in front of the body file. 0 on success, -1 when the
    // body is missing, the handle was freed or the file cannot be rewritten.
    public int fileRebirth(byte[] head, int len) {
        File body = new File(path);
        if (freed || head == null || len < 0 || len > head.length || !body.isFile()) {
            return -1;
        }
        try {
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(body)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    rest.write(buffer, 0, n);
                }
            }
            try (OutputStream out = new FileOutputStream(body)) {
                out.write(head, 0, len);
                rest.writeTo(out);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void freeFildcrypt() {
        freed = true;
    }
}
