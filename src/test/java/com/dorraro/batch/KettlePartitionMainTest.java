/*
 * Checks the command-line partitioner end to end. Each test writes input files into a temporary
 * folder and starts KettlePartitionMain in a child JVM whose working directory is that folder. It
 * then asserts on the exit code, the merged console output and the files under out. run overwrites
 * _exitCode and _output, so every assertion reads the latest run. write and read take paths
 * relative to the folder, so they match the relative paths passed as arguments.
 */
package com.dorraro.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs KettlePartitionMain as main does, in a child JVM working in a temporary folder, so that
 * System.exit, logging and the exit code are real.
 */
public class KettlePartitionMainTest {
    /**
     * Five rows: region is east twice, west twice and "north west" once; kind is x three times,
     * then y and z. The space in "north west" tests file names that contain spaces.
     */
    private static final String DATA = "id,region,kind\n1,east,x\n2,west,y\n3,east,x\n4,west,z\n5,north west,x\n";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Set by each run and read by the assertions that follow it, so a test with several runs
     * checks only the latest.
     */
    private int _exitCode;
    private String _output;

    /**
     * Uses the java binary and class path of the test JVM, so the child finds the main class and
     * its libraries. The working directory is the temporary folder, so relative argument paths
     * resolve there.
     */
    private void run(final String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), KettlePartitionMain.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so log lines and failure messages both land in _output.
        final Process process = new ProcessBuilder(command).directory(_folder.getRoot())
                .redirectErrorStream(true).start();
        // Reads the output to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it.
        _output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        _exitCode = process.waitFor();
    }

    private void write(final String name, final String content) throws IOException {
        final File file = new File(_folder.getRoot(), name);
        // Creates parent folders for names such as out/west.csv or config/log4j.xml; for a plain
        // name the parent is the existing root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(final String name) throws IOException {
        return new String(Files.readAllBytes(new File(_folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private String[] outFiles() {
        // Sorted because File.list promises no order. The out folder must exist, since list gives
        // null otherwise.
        final String[] names = new File(_folder.getRoot(), "out").list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void partitionsByColumnWithCommaWhenNoDelimIsGiven() throws Exception {
        write("data.csv", DATA);
        // No --delim, so comma is used; %PARTITION_ID% takes each distinct region value.
        run("--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/part_%PARTITION_ID%.csv");

        // Passing the child's output as the message shows it when the exit code is wrong.
        assertEquals(_output, 0, _exitCode);
        assertTrue(_output, _output.contains("INFO root  - Partitioning finished successfully"));
        // One file per distinct region; "north west" keeps its space because --fix-file-names is
        // not given.
        assertEquals("[part_east.csv, part_north west.csv, part_west.csv]", Arrays.toString(outFiles()));
        // Each file repeats the header, followed by that region's rows in data order.
        assertEquals("id,region,kind\n1,east,x\n3,east,x\n", read("out/part_east.csv"));
        assertEquals("id,region,kind\n2,west,y\n4,west,z\n", read("out/part_west.csv"));
    }

    @Test
    public void partitionFileJoinsRowsOnEveryKeyWithTheGivenDelim() throws Exception {
        // Replacing every comma gives the same data separated by pipes.
        write("data.psv", DATA.replace(',', '|'));
        // The key columns are kind then region, an order unlike the data file's; the last column,
        // pid, names the partition. A maps to (x,east) and (y,west), B to (x,east), and C to
        // (x,south), which no row has.
        write("parts.psv", "kind|region|pid\nx|east|A\ny|west|A\nx|east|B\nx|south|C\n");
        run("--data-file", "data.psv", "--partition-file", "parts.psv", "--delim", "|",
                "--dest-file", "out/%PARTITION_ID%.txt");

        assertEquals(_output, 0, _exitCode);
        // north west/x and west/z have no id; C has no rows
        assertEquals("[A.txt, B.txt]", Arrays.toString(outFiles()));
        // Rows 1 and 3 for (x,east) come before row 2 for (y,west), so A is not in data-file
        // order; it follows the key order (x,east), (y,west).
        assertEquals("id|region|kind\n1|east|x\n3|east|x\n2|west|y\n", read("out/A.txt"));
        assertEquals("id|region|kind\n1|east|x\n3|east|x\n", read("out/B.txt"));
    }

    @Test
    public void fixFileNamesReplacesSpacesInFileNames() throws Exception {
        write("data.csv", DATA);
        // Keyed on region alone; the partition id "far north" contains a space.
        write("parts.csv", "region,pid\nnorth west,far north\n");
        run("--data-file", "data.csv", "--partition-file", "parts.csv", "--fix-file-names",
                "--dest-file", "out/%PARTITION_ID%.csv");

        assertEquals(_output, 0, _exitCode);
        // With --fix-file-names the space in "far north" becomes an underscore. The data key
        // "north west" still matches despite its own space.
        assertEquals("id,region,kind\n5,north west,x\n", read("out/far_north.csv"));
    }

    @Test
    public void appendAddsRowsWhereOtherwiseFilesAreOverwritten() throws Exception {
        write("data.csv", DATA);
        // A stale file stands where the first run writes west.csv.
        write("out/west.csv", "old\n");
        run("--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv");
        assertEquals(_output, 0, _exitCode);
        // Without --append the stale "old" line is replaced.
        assertEquals("id,region,kind\n2,west,y\n4,west,z\n", read("out/west.csv"));

        run("--data-file", "data.csv", "--partition-column", "region", "--append", "--dest-file", "out/%PARTITION_ID%.csv");
        assertEquals(_output, 0, _exitCode);
        // With --append the two west rows follow the previous contents, and the header is not
        // written a second time.
        assertEquals("id,region,kind\n2,west,y\n4,west,z\n2,west,y\n4,west,z\n", read("out/west.csv"));
    }

    @Test
    public void writeMissingFilesGivesEveryPartitionItsFile() throws Exception {
        write("data.csv", DATA);
        // south matches no data row.
        write("parts.csv", "region,pid\nwest,W\nsouth,S\n");
        run("--data-file", "data.csv", "--partition-file", "parts.csv", "--write-missing-files",
                "--dest-file", "out/%PARTITION_ID%.csv");

        assertEquals(_output, 0, _exitCode);
        assertEquals("id,region,kind\n2,west,y\n4,west,z\n", read("out/W.csv"));
        // With --write-missing-files a partition without rows still gets a file holding just the
        // header.
        assertEquals("id,region,kind\n", read("out/S.csv"));
    }

    @Test
    public void jobListRunsEveryJob() throws Exception {
        write("data.csv", DATA);
        write("parts.csv", "region,pid\nwest,W\n");
        // Each line of the job list holds the arguments of one job.
        write("jobs.txt", "--data-file data.csv --partition-column kind --dest-file out/kind_%PARTITION_ID%.csv\n"
                + "--data-file data.csv --partition-file parts.csv --dest-file out/part_%PARTITION_ID%.csv\n");
        run("--job-list", "jobs.txt");

        assertEquals(_output, 0, _exitCode);
        // The kind job writes x, y and z; the partition-file job writes only W. Both jobs write
        // into the same out folder.
        assertEquals("[kind_x.csv, kind_y.csv, kind_z.csv, part_W.csv]", Arrays.toString(outFiles()));
        assertEquals("id,region,kind\n2,west,y\n", read("out/kind_y.csv"));
        assertEquals("id,region,kind\n2,west,y\n4,west,z\n", read("out/part_W.csv"));
    }

    @Test
    public void kettleOutputDirSavesTheTransformation() throws Exception {
        write("data.csv", DATA);
        write("parts.csv", "region,pid\nwest,W\n");
        // --kettle-output-dir names a folder, relative to the working directory, where the built
        // transformation is saved.
        run("--data-file", "data.csv", "--partition-file", "parts.csv", "--kettle-output-dir", "ktr",
                "--dest-file", "out/%PARTITION_ID%.csv");

        assertEquals(_output, 0, _exitCode);
        final String[] saved = new File(_folder.getRoot(), "ktr").list();
        // Exactly one .ktr file; only its extension is checked, not its name.
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".ktr"));
        final String ktr = read("ktr/" + saved[0]);
        // These checks match the exact text: step names with a " 1" suffix, setting order, and
        // newlines between elements.
        assertTrue(ktr, ktr.contains("<name>Merge Data With Partitions 1</name>\n<type>MergeJoin</type>"));
        assertTrue(ktr, ktr.contains("<step1>Sort Data 1</step1>\n<step2>Sort Partitions 1</step2>"));
        assertTrue(ktr, ktr.contains("<hop><from>Create Partition File Name 1</from><to>Write Partitioned Data 1</to></hop>"));
    }

    @Test
    public void failingOutputFailsThePartition() throws Exception {
        write("data.csv", DATA);
        // A plain file named out stops the out folder from being created, so the write step must
        // fail.
        write("out", "a file where a folder is needed\n");
        run("--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv");

        // A failed step yields exit code 1, and the step's name appears in the message.
        assertEquals(1, _exitCode);
        assertTrue(_output, _output.contains("step 'Write Partitioned Data 1' failed"));
        assertTrue(_output, _output.contains("Partition FAILED"));
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        // Help needs no other arguments and exits 0.
        run("--help");

        assertEquals(0, _exitCode);
        assertTrue(_output, _output.startsWith("usage: "));
        assertTrue(_output, _output.contains("--kettle-output-dir path"));
    }

    @Test
    public void loggingFollowsItsOptionsAndConfigFiles() throws Exception {
        write("data.csv", DATA);
        // --disable-logging silences everything, including the success line checked elsewhere.
        run("--disable-logging", "--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv");
        assertEquals(_output, 0, _exitCode);
        // Empty output, not even the default INFO lines.
        assertEquals("", _output);

        // A properties-format log4j config given by --logger-config. The FROM-OPTION prefix shows
        // which config was applied.
        write("log.properties", "log4j.rootLogger=INFO, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.A.layout.ConversionPattern=FROM-OPTION %p %m%n\n");
        run("--logger-config", "log.properties", "--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv");
        assertEquals(_output, 0, _exitCode);
        assertTrue(_output, _output.contains("FROM-OPTION INFO Partitioning finished successfully\n"));

        // Written only after the --logger-config run, so that run cannot have used it. The
        // FROM-CONFIG prefix shows that config/log4j.xml is picked up when no option is given.
        write("config/log4j.xml", "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
                + "<appender name=\"A\" class=\"org.apache.log4j.ConsoleAppender\"><layout class=\"org.apache.log4j.PatternLayout\">"
                + "<param name=\"ConversionPattern\" value=\"FROM-CONFIG %m%n\"/></layout></appender>\n"
                + "<root><priority value=\"info\"/><appender-ref ref=\"A\"/></root>\n</log4j:configuration>\n");
        run("--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv");
        assertEquals(_output, 0, _exitCode);
        assertTrue(_output, _output.contains("FROM-CONFIG Partitioning finished successfully\n"));

        // config/log4j.xml exists here, yet a missing --logger-config file still fails the run
        // instead of falling back to it.
        run("--logger-config", "missing.properties", "--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv");
        assertEquals(1, _exitCode);
        assertTrue(_output, _output.contains("logger config file 'missing.properties' does not exist"));
    }

    @Test
    public void mistakenArgumentsAreRefused() throws Exception {
        write("data.csv", DATA);
        write("one-column.csv", "region\neast\n");
        write("other-key.csv", "size,pid\nbig,B\n");
        // Each set of arguments pairs by index with the expected message in messages. The cases
        // are: no --dest-file, both partition options, a partition-file column absent from the
        // data, a one-column partition file, and an unknown option.
        final String[][] refused = {
                {"--data-file", "data.csv", "--partition-column", "region"},
                {"--data-file", "data.csv", "--partition-column", "region", "--partition-file", "other-key.csv", "--dest-file", "out/%PARTITION_ID%.csv"},
                {"--data-file", "data.csv", "--partition-file", "other-key.csv", "--dest-file", "out/%PARTITION_ID%.csv"},
                {"--data-file", "data.csv", "--partition-file", "one-column.csv", "--dest-file", "out/%PARTITION_ID%.csv"},
                {"--data-file", "data.csv", "--partition-column", "region", "--dest-file", "out/%PARTITION_ID%.csv", "--verbose"},
        };
        final String[] messages = {
                "--dest-file is required",
                "Only one of --partition-column or --partition-file is allowed",
                "column 'size' in the partition file was not found in data file 'data.csv'",
                "partition file must have at least 2 columns",
                "Unexpected argument '--verbose'",
        };
        // Every case must exit 1 and print its own message.
        for (int i = 0; i < refused.length; ++i) {
            run(refused[i]);
            assertEquals(_output, 1, _exitCode);
            assertTrue(_output, _output.contains(messages[i]));
        }
        // None of the refused runs, nor anything earlier in this test, created out, so validation
        // happens before any output is written.
        assertFalse(new File(_folder.getRoot(), "out").exists());
    }
}
