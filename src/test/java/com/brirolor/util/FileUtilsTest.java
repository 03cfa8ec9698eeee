/*
 * Tests FileUtils text reading and writing in a given charset, CRC32 and MD5 of a file, extension
 * helpers, cleaning and checking file names, and copyFile with its options. Most files live in
 * JUnit's temporary folder.
 */
package com.brirolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brirolor.util.FileUtils.CopyFileOption;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textWrittenAndReadInCharset() throws Exception {
        File f = tmp.newFile();
        // In GBK each of the two Chinese characters takes 2 bytes and " text" takes 5, which makes
        // 9 bytes.
        FileUtils.writeTextFile(f, "\u4e2d\u6587 text", "GBK");
        assertEquals(9, f.length());
        assertEquals("\u4e2d\u6587 text", FileUtils.readTextFile(f, "GBK"));
    }

    @Test
    public void crc32AndMd5() throws Exception {
        File f = tmp.newFile();
        FileUtils.writeTextFile(f, "abc", "US-ASCII");
        // These are the standard CRC-32 and MD5 values for the three bytes abc.
        assertEquals(0x352441c2L, FileUtils.getFileCRC32(f));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Functions.toHexString(FileUtils.getFileMD5(f)));
    }

    @Test
    public void extensionHelpersWithAndWithoutDot() {
        // The extension is taken from the last dot and keeps the dot; a name without a dot has ""
        // as its extension, and renaming it just appends the new one.
        assertEquals(".gz", FileUtils.getFileExtName("a.tar.gz"));
        assertEquals("", FileUtils.getFileExtName("README"));
        assertEquals("a.tar.zip", FileUtils.renameFileExtName("a.tar.gz", ".zip"));
        assertEquals("README.md", FileUtils.renameFileExtName("README", ".md"));
        assertArrayEquals(new String[] { "a.tar", ".gz" }, FileUtils.splitFileNameAndExt("a.tar.gz"));
        assertArrayEquals(new String[] { "README", "" }, FileUtils.splitFileNameAndExt("README"));
    }

    @Test
    public void purifyAndValidate() {
        // Each of < > : ? becomes its full-width form, and isValidPath accepts spaces and digits
        // but rejects '?'.
        assertEquals("a\u300ab\u300b\uff1ac\uff1f", FileUtils.purifyFilename("a<b>:c?"));
        assertTrue(FileUtils.isValidPath("report 2024.txt"));
        assertFalse(FileUtils.isValidPath("what?.txt"));
    }

    @Test
    public void copyFileOptions() throws Exception {
        File src = tmp.newFile("abc.bin");
        FileUtils.writeTextFile(src, "abc", "US-ASCII");
        File dir = new File(tmp.getRoot(), "out/sub");
        File target = new File(dir, "abc.bin");

        // out/sub does not exist yet, so copyFile must create the parent directories, and it
        // returns the file it wrote.
        assertEquals(target, FileUtils.copyFile(src, target));
        assertEquals("abc", FileUtils.readTextFile(target, "US-ASCII"));

        // With the target present, existsAutoRename puts (1) before the extension and returns that
        // new file.
        File renamed = FileUtils.copyFile(src, target, CopyFileOption.existsAutoRename);
        assertEquals(new File(dir, "abc(1).bin"), renamed);
        assertTrue(renamed.exists());

        FileUtils.writeTextFile(src, "xyz", "US-ASCII");
        // src now holds xyz, but existsSkip leaves the existing target as abc.
        FileUtils.copyFile(src, target, CopyFileOption.existsSkip);
        assertEquals("abc", FileUtils.readTextFile(target, "US-ASCII"));
        FileUtils.copyFile(src, target, CopyFileOption.existsSkip, CopyFileOption.move);
        // When the copy is skipped, move does not delete the source.
        assertTrue(src.exists());

        // With targetIsDir the file keeps its own name inside dir; with no exists option the old
        // target is replaced, and move then removes src.
        assertEquals(target, FileUtils.copyFile(src, dir, CopyFileOption.targetIsDir, CopyFileOption.move));
        assertEquals("xyz", FileUtils.readTextFile(target, "US-ASCII"));
        assertFalse(src.exists());
    }

    @Test
    public void copyFileToBareNameGoesToWorkingDir() throws Exception {
        File src = tmp.newFile("src.bin");
        // A bare relative name has no parent directory and resolves against the working directory,
        // so the finally block deletes it there.
        File target = new File("copyFileToBareName.tmp");
        try {
            FileUtils.copyFile(src, target);
            assertTrue(target.exists());
        } finally {
            target.delete();
        }
    }
}
