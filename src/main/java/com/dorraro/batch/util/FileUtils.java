/*
 * Static file helpers: extension parsing, existence tests, line reading and counting, whole-file
 * reading and MD5 hashing, temporary files and directories, copying, deleting, wildcard path
 * lookup, and zip and tgz archives. The line helpers read characters with the platform default
 * encoding and split only on '\n'. Wildcard lookups go from findMatchingFiles through findFiles to
 * matchFiles, using the filters built by matchFileFilter and matchDirFilter. Tgz packing and
 * unpacking run the external tar command through ProcessUtils.
 */
package com.dorraro.batch.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileUtils
{
    public static String workingDirPath()
    {
	return System.getProperty("user.dir");
    }

    public static File workingDir()
    {
	return new File(workingDirPath());
    }

    public static String getExtension(File file)
    {
	return getExtension(file.getName());
    }

    public static String getExtension(String fileName)
    {
	// The extension keeps its dot and starts at the last one, so "a.tar.gz" gives ".gz" and
	// "readme" gives "".
	int posExt = fileName.lastIndexOf('.');
	if (posExt < 0)
	    return "";
	else
	    return fileName.substring(posExt);
    }

    public static String removeExtension(String fileName)
    {
	// Cuts at the last dot, so "a.tar.gz" becomes "a.tar".
	int posExt = fileName.lastIndexOf('.');
	if (posExt < 0)
	    return fileName;
	else
	    return fileName.substring(0, posExt);
    }

    public static String getEncoding(String fileName)
    {
	// The platform default is returned unless a byte-order mark is found. I/O errors are swallowed
	// and also leave the default.
	String encoding = System.getProperty("file.encoding");
	BufferedReader br = null;
	try
	{
	    // ISO-8859-1 maps each byte to the char with the same value, so the chars read can be
	    // compared with byte values directly.
	    br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));

	    char[] bom = new char[3];
	    int nRead = br.read(bom);
	    // read may return fewer than three chars, or -1 for an empty file, hence the count checks
	    // before each test.
	    if (nRead >= 2 && ((bom[0] == 0xff && bom[1] == 0xfe) || (bom[0] == 0xfe && bom[1] == 0xff)))
		encoding = "UTF16";

	    if (nRead >= 3 && bom[0] == 0xef && bom[1] == 0xbb && bom[2] == 0xbf)
		encoding = "UTF8";
	}
	catch (IOException ioex)
	{
	}
	finally
	{
	    if (br != null)
	    {
		try
		{
		    br.close();
		}
		catch (IOException e)
		{
		}
	    }
	}

	return encoding;
    }

    public static boolean isExistingFile(File file)
    {
	return file.exists() && !file.isDirectory();
    }

    public static boolean isExistingFile(String fileName)
    {
	File file = new File(fileName);
	return file.exists() && !file.isDirectory();
    }

    public static boolean isExistingDirectory(String fileName)
    {
	File f = new File(fileName);
	return f.exists() && f.isDirectory();
    }

    public static boolean isExistingDirectory(File f)
    {
	return f.exists() && f.isDirectory();
    }

    public static List<String> readFileHeader(String fileName, String delimiter) throws IOException
    {
	return readFileHeader(new File(fileName), delimiter);
    }

    public static List<String> readFileHeader(File file, String delimiter) throws IOException
    {
	// Only the first line is read, and the split uses only the first character of delimiter.
	List<String> lines = readLines(file, 1);
	if (lines.isEmpty())
	    return new ArrayList<String>();

	List<String> header = new ArrayList<String>();
	StringUtils.split(lines.get(0), delimiter.charAt(0), header);
	return header;
    }

    public static List<String> readLines(File file) throws IOException
    {
	return readLines(file, -1);
    }

    /**
     * A negative numLines reads every line, zero returns an empty list, and n stops after the n-th
     * '\n'. Text after the last '\n' becomes a final line only if it is non-empty: "a\nb" gives
     * ["a","b"], "a\n" gives ["a"].
     */
    public static List<String> readLines(File file, int numLines) throws IOException
    {
	BufferedReader reader = new BufferedReader(new FileReader(file));
	int lineNum = 0;
	try
	{
	    List<String> lines = new ArrayList<String>();

	    // Returning inside the try still runs the finally, so the reader is closed.
	    if (numLines == 0)
		return lines;

	    StringBuilder builder = new StringBuilder(1024);

	    int ich = -1;
	    while ((ich = reader.read()) != -1)
	    {
		if (ich == '\n')
		{
		    lines.add(builder.toString());
		    lineNum++;

		    if (numLines >= 0 && lineNum >= numLines)
			return lines;

		    builder.setLength(0);
		}
		else
		{
		    builder.append((char) ich);
		}
	    }

	    String line = builder.toString();

	    if (!line.isEmpty())
		lines.add(line);

	    return lines;
	}
	finally
	{
	    reader.close();
	}
    }

    /**
     * Reads one line from a reader the caller owns and leaves it open. The '\n' is consumed but
     * not returned. null comes back only when no character was left, so an empty line gives "".
     */
    public static String readNextLine(BufferedReader reader) throws IOException
    {
	StringBuilder builder = new StringBuilder(1024);
	int ich = -1;
	boolean isEmptyString = true;

	while ((ich = reader.read()) != -1)
	{
	    isEmptyString = false;

	    if (ich == '\n')
	    {
		return builder.toString();
	    }
	    else
	    {
		builder.append((char) ich);
	    }
	}

	if (isEmptyString)
	    return null;
	else
	    return builder.toString();
    }

    /**
     * A negative maxToCount counts every line; otherwise counting stops once the limit is reached.
     */
    public static int countLines(File file, int maxToCount) throws IOException
    {
	if (maxToCount == 0)
	    return 0;

	BufferedReader reader = new BufferedReader(new FileReader(file));

	int numLines = 0;

	try
	{
	    int ich = -1;
	    // Starting prev at '\n' makes the first character open line one. A line is counted when
	    // its first character is read, so "a\nb\n" gives 2, "a\n\nb" gives 3 and an empty file
	    // gives 0.
	    int prev = '\n';

	    while ((ich = reader.read()) != -1)
	    {
		// a line starts with the first character after a newline
		if (prev == '\n')
		{
		    numLines++;

		    if (maxToCount >= 0 && numLines >= maxToCount)
			return numLines;
		}
		prev = ich;
	    }

	    return numLines;
	}
	finally
	{
	    reader.close();
	}
    }

    public static byte[] readEntireFile(File file) throws IOException
    {
	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
	try
	{
	    int nc;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    byte[] buffer = new byte[10240];

	    // read returns -1 at end of stream; copying in 10 KB chunks avoids reading byte by byte.
	    while ((nc = bis.read(buffer)) > 0)
		bos.write(buffer, 0, nc);

	    return bos.toByteArray();
	}
	finally
	{
	    bis.close();
	}
    }

    public static String computeMd5(File file) throws IOException, NoSuchAlgorithmException
    {
	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
	try
	{
	    MessageDigest digest = MessageDigest.getInstance("MD5");
	    digest.reset();

	    int nc;

	    byte[] buffer = new byte[10240];

	    while ((nc = bis.read(buffer)) > 0)
		digest.update(buffer, 0, nc);

	    byte[] hashValue = digest.digest();
	    // Signum 1 makes the digest a non-negative number. toString(16) drops leading zeros, so
	    // the loop below pads the result to the 32 hex digits of a 128-bit MD5 value.
	    String md5 = new BigInteger(1, hashValue).toString(16);

	    while (md5.length() < 32)
		md5 = "0" + md5;

	    return md5;

	}
	finally
	{
	    bis.close();
	}
    }

    public static String getTempDirName()
    {
	return System.getProperty("java.io.tmpdir");
    }

    public static File createTempDir(String dirName)
    {
	String tmpDirName = getTempDirName();

	File tmpDir = null;

	// When the property is empty, tmpDir stays null, and File(null, name) then resolves the name
	// against the working directory.
	if (null != tmpDirName && !tmpDirName.isEmpty())
	    tmpDir = new File(tmpDirName);

	return createTempDir(dirName, tmpDir);
    }

    public static File createTempDir(String dirName, File tmpDir)
    {
	// The plain name is used if it is free. Otherwise name_1, name_2 and so on up to name_10000
	// are tried, and null is returned when all of them exist.
	if (null != dirName && !dirName.isEmpty())
	{
	    File dir = new File(tmpDir, dirName);

	    if (!dir.exists())
	    {
		dir.mkdir();
		return dir;
	    }
	}

	for (int i = 0; i < 10000; i++)
	{
	    File dir = new File(tmpDir, dirName + "_" + (i + 1));

	    if (!dir.exists())
	    {
		dir.mkdir();
		return dir;
	    }
	}

	return null;
    }

    public static File createTempFile() throws IOException
    {
	return File.createTempFile("tmp", null);
    }

    public static File createTempFile(File tmpDir) throws IOException
    {
	return File.createTempFile("tmp", null, tmpDir);
    }

    public static File createTempFile(String name, String suffix, File tmpDir) throws IOException
    {
	return File.createTempFile(name, suffix, tmpDir);
    }

    public static void deleteDirectory(File dirFile, boolean recursive)
    {
	if (!dirFile.exists() || !dirFile.isDirectory())
	    return;

	// Without recursion, a subdirectory is removed only if it is empty, because File.delete fails
	// on non-empty directories. The final delete of dirFile then also fails if anything is left,
	// and failures give no error.
	for (File file : dirFile.listFiles())
	{
	    if (file.isDirectory())
	    {
		if (recursive)
		    deleteDirectory(file, recursive);
		else
		    file.delete();
	    }
	    else
	    {
		file.delete();
	    }
	}

	dirFile.delete();
    }

    public static void deleteFile(File file)
    {
	if (!file.exists() || file.isDirectory())
	    return;

	file.delete();
    }

    public static void copyFile(String fromPath, String toPath) throws IOException
    {
	File src = new File(fromPath);
	File dest = new File(toPath);

	// FileOutputStream truncates an existing destination, and transferFrom writes the full source
	// length starting at position 0, so the copy replaces the old contents.
	if (!dest.exists())
	    dest.createNewFile();

	FileChannel srcChannel = null;
	FileChannel destChannel = null;

	try
	{
	    srcChannel = new FileInputStream(src).getChannel();
	    destChannel = new FileOutputStream(dest).getChannel();
	    destChannel.transferFrom(srcChannel, 0, srcChannel.size());
	}
	finally
	{
	    if (srcChannel != null)
		srcChannel.close();
	    if (destChannel != null)
		destChannel.close();
	}
    }

    public static void copyDirectory(File from, File to) throws IOException
    {
	org.apache.commons.io.FileUtils.copyDirectory(from, to);
    }

    public static List<File> matchFilesInDir(File dir, String filePattern)
    {
	if (null == filePattern || filePattern.isEmpty())
	    return new ArrayList<File>();

	// A pattern that starts with the separator is an absolute path: its parent becomes the
	// directory and its last name becomes the pattern. For example, "/data/in*.csv" searches /data
	// for "in*.csv".
	if (filePattern.startsWith(File.separator)) // full path
	{
	    File file = new File(filePattern);
	    dir = file.getParentFile();
	    filePattern = file.getName();
	}

	if (null == dir)
	    dir = FileUtils.workingDir();

	return matchFiles(dir, matchFileFilter(filePattern));
    }

    public static List<File> findMatchingFiles(String path)
    {
	if (null == path || path.isEmpty())
	    return new ArrayList<File>();

	List<File> dirs = new ArrayList<File>();

	if (path.startsWith(File.separator)) // full path
	{
	    path = path.substring(1);
	    dirs.add(new File(File.separator));
	}
	else
	{
	    dirs.add(workingDir());
	}

	String[] names = StringUtils.split(path, FileUtils.fileSeparator());

	for (int i = 0; i < names.length; i++)
	{
	    if (i == names.length - 1) // last name
	    {
		dirs = findFiles(dirs, names[i], FileUtils.matchFileFilter(names[i]));
		return dirs;
	    }
	    else
	    {
		dirs = findFiles(dirs, names[i], FileUtils.matchDirFilter(names[i]));
	    }
	}

	// Reached only when the split path has no names.
	return new ArrayList<File>();
    }

    public static List<File> findFiles(List<File> dirs, String name, FilenameFilter filter)
    {
	List<File> files = new ArrayList<File>();

	// A name without wildcards needs only an exists test in each directory, so the filter is used
	// only for wildcard names.
	boolean isWildCard = StringUtils.isWildcard(name);

	for (File dir : dirs)
	{
	    if (isWildCard)
	    {
		files.addAll(matchFiles(dir, filter));
	    }
	    else
	    {
		File file = new File(dir, name);
		if (file.exists())
		    files.add(file);
	    }
	}

	return files;
    }

    public static List<File> matchFiles(File dir, FilenameFilter filter)
    {
	// listFiles returns null when dir is not a directory or cannot be read, and this becomes an
	// empty list.
	File[] matches = dir.listFiles(filter);
	List<File> files = new ArrayList<File>();

	if (null == matches)
	    return files;
	
	for (File f : matches)
	    files.add(f);

	return files;
    }

    public static File extractSingleZipFile(File zipFile) throws IOException
    {
	// The entry goes into a new temporary file, which the caller must delete.
	File targetFile = createTempFile();
	extractSingleZipFile(zipFile, targetFile);
	return targetFile;
    }

    /**
     * The archive must hold exactly one entry. If targetFile is an existing directory, the entry
     * is written under it with its own name and that file is returned; otherwise the bytes go to
     * targetFile itself.
     */
    public static File extractSingleZipFile(File zipFile, File targetFile) throws IOException
    {
	ZipFile fileIn = null;
	FileOutputStream fileOut = null;
	ZipEntry zipEntry = null;
	InputStream istrm = null;
	File extractedFile = targetFile;

	try
	{
	    String zipFileName = zipFile.getName();
	    fileIn = new ZipFile(zipFile);
	    if (fileIn.size() != 1)
		throw new ZipException("Archive file '" + zipFileName + "' must contain a single file");

	    Enumeration<?> entEnum = fileIn.entries();
	    zipEntry = (ZipEntry) entEnum.nextElement();

	    if (isExistingDirectory(targetFile))
	    {
		extractedFile = new File(targetFile, zipEntry.getName());

		// the extracted file must stay inside the target directory
		if (!extractedFile.getCanonicalFile().toPath().startsWith(targetFile.getCanonicalFile().toPath()))
		    throw new ZipException("Archive entry '" + zipEntry.getName() + "' lies outside the target directory");

		fileOut = new FileOutputStream(extractedFile);
	    }
	    else
	    {
		fileOut = new FileOutputStream(targetFile);
	    }

	    istrm = fileIn.getInputStream(zipEntry);
	    int size;
	    byte[] buffer = new byte[4 * 1024];

	    while ((size = istrm.read(buffer)) != -1)
	    {
		fileOut.write(buffer, 0, size);
	    }
	}
	finally
	{
	    if (null != fileIn)
		fileIn.close();

	    if (null != fileOut)
		fileOut.close();
	}

	return extractedFile;
    }

    // tar czf archive_file.tgz files_to_archive

    public static File createTgzArchive(File file) throws IOException, InterruptedException
    {
	File parentFile = file.getParentFile();

	String outFileName = file.getName() + ".tgz";

	// tar runs in the parent directory with the bare name, so the archive stores a relative name
	// and is written next to the file.
	String cmds[] = { "tar", "czf", outFileName, file.getName() };

	int errorCode = ProcessUtils.runProcess(cmds, null, parentFile, null);

	if (0 != errorCode)
	    throw new RuntimeException("creating tgz archive failed with error code " + errorCode);

	return new File(parentFile, outFileName);
    }

    public static void unpackTgzArchive(File archive, File outputDir) throws IOException, InterruptedException
    {
	// The absolute path is needed because tar runs with outputDir as its working directory, where
	// a relative archive path would not resolve.
	String cmds[] = { "tar", "xzf", archive.getAbsolutePath() };

	int errorCode = ProcessUtils.runProcess(cmds, null, outputDir, null);

	if (0 != errorCode)
	    throw new RuntimeException("unpack tgz archive failed with error code " + errorCode);

    }

    private static FilenameFilter matchFileFilter(final String name)
    {
	return new FilenameFilter()
	{
	    @Override
	    public boolean accept(File dir, String path)
	    {
		// '?' is replaced first because the '*' replacement itself contains '?'. The result is a
		// regular expression that must match the whole name, so '?' allows zero or one character
		// and '.' matches any character. For example, "in*.csv" becomes "in.*?.csv", which matches
		// "input.csv".
		String pattern = name.replace("?", ".?").replace("*", ".*?");
		return path.matches(pattern);
	    }
	};
    }

    private static FilenameFilter matchDirFilter(final String name)
    {
	return new FilenameFilter()
	{
	    @Override
	    public boolean accept(File dir, String path)
	    {
		String pattern = name.replace("?", ".?").replace("*", ".*?");
		if (!path.matches(pattern))
		    return false;

		// The name is matched first, so the directory test runs only for matching names.
		File subDir = new File(dir, path);
		return subDir.isDirectory();
	    }
	};
    }

    public static char fileSeparator()
    {
	return File.separatorChar;
    }

}
