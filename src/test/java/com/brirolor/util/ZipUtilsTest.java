/*
 * Tests ZipUtils by adding a directory and two single files to one zip with different entry
 * naming, then unpacking it with unZip. A second test checks that entries rejected by a filter,
 * and an entry whose name climbs out of the destination, are not written.
 */
package com.brirolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent directories first, then writes the text as UTF-8.
     */
    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileUtils.writeTextFile(file, text, "UTF-8");
        return file;
    }

    @Test
    public void addFilesThenUnzip() throws Exception {
        File root = tmp.getRoot();
        File docs = new File(root, "docs");
        write(new File(docs, "a.txt"), "A");
        write(new File(docs, "sub/b.txt"), "B");
        File zip = new File(root, "out.zip");

        // With null naming, a directory's files go in under its own name, and later addFile calls
        // add to the same zip.
        ZipUtils.addFile(zip, docs, null);
        // The map renames the entry c.txt to renamed.txt.
        ZipUtils.addFile(zip, write(new File(root, "c.txt"), "C"), Collections.singletonMap("c.txt", "renamed.txt"));
        // doCall gets the File being added and returns its entry name.
        ZipUtils.addFile(zip, write(new File(root, "d.txt"), "D"), new Object() {
            @SuppressWarnings("unused")
            Object doCall(Object file) {
                return "called-" + ((File) file).getName();
            }
        });

        File dest = new File(root, "unzipped");
        List<File> files = new ArrayList<File>();
        // Each written file is added to files; a null filter extracts every entry.
        ZipUtils.unZip(zip, dest.getPath(), files, null);
        // A TreeMap sorts the relative paths, so the expected string has a fixed order.
        Map<String, String> got = new TreeMap<String, String>();
        for (File f : files) {
            got.put(dest.toPath().relativize(f.toPath()).toString(), FileUtils.readTextFile(f, "UTF-8"));
        }
        assertEquals("{called-d.txt=D, docs/a.txt=A, docs/sub/b.txt=B, renamed.txt=C}", got.toString());
    }

    @Test
    public void filteredAndEscapingEntriesAreNotWritten() throws Exception {
        File zip = new File(tmp.getRoot(), "in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] { "../evil.txt", "skip.txt", "keep.txt" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        File dest = new File(tmp.getRoot(), "dest");
        List<File> files = new ArrayList<File>();
        // The filter returns true for the entries to skip, here skip.txt.
        ZipUtils.unZip(zip, dest.getPath(), files, new Object() {
            @SuppressWarnings("unused")
            Object doCall(Object entry) {
                return ((ZipEntry) entry).getName().startsWith("skip");
            }
        });
        // Only keep.txt is written: skip.txt is filtered out, and ../evil.txt, which would land in
        // the temporary root, is not written.
        assertEquals(Collections.singletonList(new File(dest, "keep.txt")), files);
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
