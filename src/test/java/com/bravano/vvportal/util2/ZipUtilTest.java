/*
 * Checks ZipUtil against real archives in a temporary folder. A valid archive is unpacked, the
 * path returned is the deepest folder reached through single-folder nesting, and the archive is
 * deleted. A damaged one throws zip4j's ZipException and leaves the destination folder uncreated.
 */
package com.bravano.vvportal.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsIntoTheDeepestSingleFolderAndDeletesTheSource() throws Exception {
        File zip = tmp.newFile("book.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The single entry is nested two folders deep, so the chain book/res is the path
            // expected back.
            out.putNextEntry(new ZipEntry("book/res/page.txt"));
            out.write("page one".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dest = new File(tmp.getRoot(), "out");
        // The out folder does not exist beforehand; extraction creates it.
        String path = ZipUtil.extractAndRead(zip, dest);

        assertEquals(new File(dest, "book/res").getAbsolutePath(), path);
        assertEquals("page one", new String(Files.readAllBytes(new File(path, "page.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(zip.exists());
    }

    @Test
    public void aDamagedArchiveIsRefusedBeforeAnythingIsCreated() throws Exception {
        File zip = tmp.newFile("bad.zip");
        Files.write(zip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // dest has not been created, so its absence after the failure shows the archive was
        // rejected before any folder was made.
        File dest = new File(tmp.getRoot(), "out");
        try {
            ZipUtil.extractAndDeleteSource(zip, dest, true);
            fail();
        } catch (ZipException expected) {
            assertFalse(dest.exists());
        }
    }
}
