/*
 * Tests FileUtils helpers on files in a temporary folder. The helpers cover header splitting, line
 * reading and counting, byte-order-mark detection, and a round trip through a .tgz archive.
 */
package com.dorraro.batch.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private File write(final String name, final String content) throws Exception {
        final File file = new File(_folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void readsHeaderAndLines() throws Exception {
        // The empty field between the two separators and the blank third line test that nothing
        // empty is dropped; the last line has no newline.
        final File file = write("data.csv", "a|b||d\nx\n\ny");

        assertEquals(Arrays.asList("a", "b", "", "d"), FileUtils.readFileHeader(file, "|"));
        assertEquals(Arrays.asList("a|b||d", "x", "", "y"), FileUtils.readLines(file));
    }

    @Test
    public void countsLinesWithAndWithoutFinalNewline() throws Exception {
        // In these cases -1 counts every line.
        assertEquals(2, FileUtils.countLines(write("ended.txt", "a\nb\n"), -1));
        // A last line without a newline still counts.
        assertEquals(2, FileUtils.countLines(write("open.txt", "a\nb"), -1));
        // A blank line counts as a line.
        assertEquals(3, FileUtils.countLines(write("blank.txt", "a\n\nb\n"), -1));
        assertEquals(0, FileUtils.countLines(write("empty.txt", ""), -1));
        // With a limit of 2, a three-line file counts 2, so counting stops at the limit.
        assertEquals(2, FileUtils.countLines(write("many.txt", "a\nb\nc\n"), 2));
    }

    @Test
    public void detectsEncodingFromByteOrderMark() throws Exception {
        final File file = new File(_folder.getRoot(), "bom.txt");
        // EF BB BF is the UTF-8 byte order mark.
        Files.write(file.toPath(), new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'a'});
        assertEquals("UTF8", FileUtils.getEncoding(file.getPath()));
        // FF FE is the UTF-16 little-endian byte order mark.
        Files.write(file.toPath(), new byte[]{(byte) 0xff, (byte) 0xfe, 'a', 0});
        assertEquals("UTF16", FileUtils.getEncoding(file.getPath()));
    }

    @Test
    public void packsAndUnpacksTgz() throws Exception {
        final File dir = _folder.newFolder("dir");
        Files.write(new File(dir, "f.txt").toPath(), "content\n".getBytes());

        final File archive = FileUtils.createTgzArchive(dir);
        // The archive is placed beside the folder, named after it with .tgz.
        assertEquals(new File(_folder.getRoot(), "dir.tgz"), archive);

        final File unpacked = _folder.newFolder("unpacked");
        FileUtils.unpackTgzArchive(archive, unpacked);
        // The archive keeps the folder name as its top entry, so unpacking into another folder
        // gives dir/f.txt.
        assertEquals("content\n", new String(Files.readAllBytes(new File(unpacked, "dir/f.txt").toPath())));
    }
}
