/*
 * Tests CsvFileReader on semicolon-separated files. The first line becomes the header, and each
 * later line is fitted to the header's width. nextLine gives null at the end.
 */
package com.dorraro.batch.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvFileReaderTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void readsHeaderThenLinesFittedToIt() throws Exception {
        final File file = _folder.newFile("data.csv");
        // Line "4" is one field short and "5;6;7;8" one field long against the three header
        // columns.
        Files.write(file.toPath(), "a;b;c\n1;2;3\n4\n5;6;7;8\n".getBytes());

        final CsvFileReader reader = new CsvFileReader(file.getPath(), ';');
        assertEquals(Arrays.asList("a", "b", "c"), reader.getHeader());
        assertArrayEquals(new String[]{"1", "2", "3"}, reader.nextLine());
        // Missing fields are padded with null, not empty strings.
        assertArrayEquals(new String[]{"4", null, null}, reader.nextLine());
        // The extra fourth field, 8, is dropped.
        assertArrayEquals(new String[]{"5", "6", "7"}, reader.nextLine());
        assertNull(reader.nextLine());
        // atEnd is true once nextLine has given null.
        assertTrue(reader.atEnd());
    }

    @Test
    public void keepsFinalLineWithoutNewline() throws Exception {
        final File file = _folder.newFile("open.csv");
        Files.write(file.toPath(), "a;b\n1;".getBytes());
        final CsvFileReader reader = new CsvFileReader(file.getPath(), ';');
        // A trailing separator yields an empty string, not null. A last line without a newline is
        // still read.
        assertArrayEquals(new String[]{"1", ""}, reader.nextLine());

        // A file holding only a header without a newline still gives that header.
        Files.write(file.toPath(), "a;b".getBytes());
        assertEquals(Arrays.asList("a", "b"), new CsvFileReader(file.getPath(), ';').getHeader());
    }
}
