/*
 * Checks FileManager.unzipFile against a small archive written during the test. An entry inside a
 * folder that does not yet exist must be written with that folder created. An entry whose name
 * climbs out with ".." must not end up outside the destination.
 */
package com.bravelia.feathertaskbarfree.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelia.feathertaskbarfree.Host;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unpacking an archive into a folder. */
public class FileManagerTest extends Host {

    @Test
    public void unzipMakesMissingFoldersAndKeepsEntriesInsideTheDestination() throws Exception {
        File root = Files.createTempDirectory("unzip").toFile();
        File archive = new File(root, "pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("icons/a.png"));
            zip.write(new byte[]{1, 2});
            // This name resolves to a sibling folder, tempx, whose name begins with "temp", so a
            // plain prefix comparison of the two paths would let it through.
            zip.putNextEntry(new ZipEntry("../tempx/b.png"));
            zip.write(new byte[]{3});
        }
        new File(root, "temp").mkdirs();

        // The destination ends with a slash, and the call returns true while the climbing entry is
        // left unwritten.
        assertTrue(new FileManager(app).unzipFile(archive.getPath(), root + "/temp/"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(root, "temp/icons/a.png").toPath()));
        assertFalse(new File(root, "tempx/b.png").exists());
    }
}
