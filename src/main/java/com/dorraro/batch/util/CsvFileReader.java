/*
 * Reads a delimited text file one record at a time. The constructor opens the file and takes its
 * first line as the header, and each nextLine call then fills one reused array sized to that
 * header. Only '\n' ends a line and every delimiter splits a field, since there is no quoting; any
 * other character, including '\r', stays in the field. The reader closes itself when it reaches
 * end of file.
 */
package com.dorraro.batch.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsvFileReader
{
    /**
     * Holds the characters of the field being read; readHeader and nextLine both use it.
     */
    private StringBuilder _builder = new StringBuilder(1024);
    private BufferedReader _reader = null;
    /**
     * Created only when the header line ends with '\n'. If the whole file is one header line it
     * stays null, but _atEnd is then already true, so nextLine returns before using it.
     */
    private String[] _fields = null;
    private char _delim = ',';
    private boolean _atEnd = false;
    private List<String> _header = new ArrayList<String>();
    private String _filePath = null;

    public CsvFileReader(String fromFilePath, char delim) throws IOException
    {
	_filePath = fromFilePath;
	_reader = new BufferedReader(new FileReader(fromFilePath));
	_delim = delim;
	readHeader();
    }

    public String getFilePath()
    {
	return _filePath;
    }

    public char getDelim()
    {
	return _delim;
    }

    public List<String> getHeader()
    {
	return _header;
    }

    /**
     * returns the next line as an array of Strings,
     * 
     * note: if a line has less fields than the header the remaining fields will be null,
     * fields beyond the header size are dropped
     * 
     * @return the fields of the next line, or null at end of file
     * @throws IOException
     */
    public String[] nextLine() throws IOException
    {
	if (atEnd())
	    return null;

	// initializing lineFields for nulls
	for (int i = 0; i < _fields.length; i++)
	    _fields[i] = null;

	int ich = -1;
	int fldNum = 0;
	_builder.setLength(0);

	String field = null;

	while (true)
	{
	    ich = _reader.read();

	    if (ich == -1) // EOF
	    {
		_atEnd = true;

		field = _builder.toString();
		if (fldNum < _fields.length) 
		    _fields[fldNum] = field;
		_builder.setLength(0);

		_reader.close();
		_reader = null;

		// A file that ends with '\n' reaches EOF with nothing read for a new line, so null is
		// returned instead of a record with one empty field.
		if (field.isEmpty() && fldNum == 0)
		    return null;
		else
		    return _fields;

	    } 
	    else if (ich == _delim)
	    {
		field = _builder.toString();
		if (fldNum < _fields.length) 
		    _fields[fldNum] = field;
		fldNum++;
		_builder.setLength(0);
	    }

	    else if (ich == '\n')
	    {
		field = _builder.toString();

		if (fldNum < _fields.length) 
		    _fields[fldNum] = field;
		_builder.setLength(0);
		return _fields;
	    }
	    else
	    {
		_builder.append((char) ich);
	    }
	}

    }

    public boolean atEnd()
    {
	return _atEnd || null == _reader;
    }

    public void close() throws IOException
    {
	if (null != _reader)
	    _reader.close();

	_reader = null;
    }

    private void readHeader() throws IOException
    {
	int ich = -1;
	_builder.setLength(0);

	String field = null;

	while (true)
	{
	    ich = _reader.read();

	    if (ich == -1) // EOF
	    {
		_atEnd = true;
		// A trailing empty field is added only after earlier fields, so "a," gives ["a",""] while
		// an empty file gives an empty header.
		if (_builder.length() > 0 || !_header.isEmpty())
		    _header.add(_builder.toString());
		return;
	    }
	    else if (ich == _delim)
	    {
		field = _builder.toString();
		_header.add(field);
		_builder.setLength(0);
	    }
	    else if (ich == '\n')
	    {
		field = _builder.toString();
		_header.add(field);
		_builder.setLength(0);

		_fields = new String[_header.size()];

		return;
	    }
	    else
	    {
		_builder.append((char) ich);
	    }
	}
    }

}
