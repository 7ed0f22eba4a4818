/*
 * Callback that receives each output line from a running child process.
 */
package com.dorraro.batch.util;

public interface ProcessMonitor
{
    void processOutput(String outputLine);
}
