package com.dorraro.batch.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProcessUtilsTest {
    @Test
    public void handsEveryOutputLineToTheMonitorBeforeReturningTheExitCode() throws Exception {
        // the output is read on another thread: a few runs show whether all of it arrives in time
        for (int run = 0; run < 20; ++run) {
            final List<String> lines = new ArrayList<>();
            // "seq 1 200" prints 200 lines and "exit 3" checks that the exit code is passed
            // through; this needs sh and seq on the path.
            final int exitCode = ProcessUtils.runProcess(new String[]{"sh", "-c", "seq 1 200; exit 3"}, null, null, lines::add);

            assertEquals(3, exitCode);
            assertEquals(200, lines.size());
            // Lines reach the monitor with their newline kept.
            assertEquals("200\n", lines.get(199));
        }
    }
}
