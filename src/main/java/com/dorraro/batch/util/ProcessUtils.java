/*
 * Runs an external command to completion and returns its exit code. The child's error stream is
 * merged into its output, which a background InputDrainer reads and passes line by line to an
 * optional ProcessMonitor while the caller waits for the process to exit. The list-based overloads
 * build a command array and delegate to the array form.
 */
package com.dorraro.batch.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ProcessUtils
{
    public static int runProcess(String command, List<String> args) throws IOException, InterruptedException
    {
	return runProcess(command, args, null, null, null);
    }

    public static int runProcess(String[] cmdArray, Map<String, String> envMap, File workDir, ProcessMonitor monitor) throws IOException, InterruptedException
    {
	ProcessBuilder pb = null;

	// A single element is treated as a whole command line and split by
	// StringUtils.splitAtWhitespace. Two or more elements are passed on as the argument list as
	// they are.
	if (cmdArray.length == 1)
	{
	    String cmdLine = cmdArray[0];
	    List<String> cmds = StringUtils.splitAtWhitespace(cmdLine);
	    pb = new ProcessBuilder(cmds);
	}
	else
	{
	    pb = new ProcessBuilder(cmdArray);
	}

	pb.redirectErrorStream(true);

	if (null != workDir)
	    pb.directory(workDir);

	// Entries are added to the inherited environment and override variables with the same name.
	if (null != envMap)
	    pb.environment().putAll(envMap);

	Process proc = pb.start();

	// Reading the output concurrently keeps the child from blocking on a full pipe. The drainer
	// reads the merged stream, not just errors.
	InputDrainer errDrainer = new InputDrainer(monitor, proc.getInputStream());
	errDrainer.start();

	int exitValue = -1;

	try
	{
	    exitValue = proc.waitFor();
	    // Joining after waitFor makes sure every complete line reaches the monitor before the exit
	    // code is returned.
	    errDrainer.join();
	}
	finally
	{
	    try
	    {
		errDrainer.interrupt();
	    }
	    catch (Throwable ex)
	    {
	    }
	}

	return exitValue;
    }

    public static int runProcess(String command, List<String> args, Map<String, String> envMap, File workDir, ProcessMonitor monitor) throws IOException,
	    InterruptedException
    {
	String[] cmdAry = new String[1 + args.size()];
	cmdAry[0] = command;

	for (int i = 0; i < args.size(); i++)
	    cmdAry[i + 1] = args.get(i);

	return runProcess(cmdAry, envMap, workDir, monitor);
    }

    private static class InputDrainer extends Thread
    {
	private final InputStream _istream;
	private final ByteArrayOutputStream _ostream;
	private final ProcessMonitor _monitor;

	public InputDrainer(ProcessMonitor monitor, InputStream iStream)
	{
	    _monitor = monitor;
	    _istream = iStream;
	    _ostream = new ByteArrayOutputStream();
	}

	@Override
	public void run()
	{
	    try
	    {
		int ich = -1;
		while ((ich = _istream.read()) != -1)
		{
		    // Bytes build up until '\n'. The monitor gets the line with its newline, decoded with
		    // the platform default charset, and bytes after the last newline are not passed on.
		    _ostream.write(ich);
		    
		    if (ich == '\n')
		    {
			_ostream.flush();
			if (null != _monitor)
			    _monitor.processOutput(_ostream.toString());
			_ostream.reset();
		    }
		}
	    }
	    catch (Throwable e)
	    {
		// This exception ends the drainer thread and is not seen by runProcess.
		throw new IllegalStateException(e);
	    }
	}
    }
}
