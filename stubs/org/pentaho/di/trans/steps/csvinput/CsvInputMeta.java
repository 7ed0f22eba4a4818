/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: reads a delimited file, skips
 * its header line when there is one, and gives each line the input fields, in order, as strings
 * (null where a line is short, extra values dropped); blank lines are passed over. The settings it
 * does not act on are kept for the .ktr file.
 */
package org.pentaho.di.trans.steps.csvinput;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.xml.XmlSettings;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.textfileinput.TextFileInputField;

/**
 * Each line is split on the separator alone, with no enclosure handling, so a quoted value that
 * holds the separator is cut in two, unlike Kettle's CSV Input, which honours an enclosure
 * character; values also stay strings rather than being converted to each field's type.
 */
public class CsvInputMeta extends XmlSettings implements StepMetaInterface {
    public void allocate(final int nrFields) {
        set("fields", new TextFileInputField[nrFields]);
    }

    public void setFilename(final String filename) {
        set("filename", filename);
    }

    public void setFilenameField(final String filenameField) {
        set("filename_field", filenameField);
    }

    public void setRowNumField(final String rowNumField) {
        set("rownum_field", rowNumField);
    }

    public void setIncludingFilename(final boolean includingFilename) {
        set("include_filename", includingFilename);
    }

    public void setDelimiter(final String delimiter) {
        set("separator", delimiter);
    }

    public void setHeaderPresent(final boolean headerPresent) {
        set("header", headerPresent);
    }

    public void setBufferSize(final String bufferSize) {
        set("buffer_size", bufferSize);
    }

    public void setLazyConversionActive(final boolean lazyConversionActive) {
        set("lazy_conversion", lazyConversionActive);
    }

    public void setAddResultFile(final boolean addResultFile) {
        set("add_filename_result", addResultFile);
    }

    public void setRunningInParallel(final boolean runningInParallel) {
        set("parallel", runningInParallel);
    }

    public void setNewlinePossibleInFields(final boolean newlinePossibleInFields) {
        set("newline_possible", newlinePossibleInFields);
    }

    public void setEncoding(final String encoding) {
        set("encoding", encoding);
    }

    public void setInputFields(final TextFileInputField[] inputFields) {
        set("fields", inputFields);
    }

    @Override
    public RowSet process(final Map<StepMeta, RowSet> inputs) throws Exception {
        final List<String> fields = new ArrayList<>();
        for (final TextFileInputField field : (TextFileInputField[]) get("fields")) {
            fields.add(field.getName());
        }
        final RowSet output = new RowSet(fields);
        final Pattern delimiter = Pattern.compile(Pattern.quote((String) get("separator")));

        // FileReader decodes with the platform default charset and the encoding setting is never
        // read, unlike Kettle, which decodes with it.
        try (BufferedReader reader = new BufferedReader(new FileReader((String) get("filename")))) {
            if (Boolean.TRUE.equals(get("header"))) {
                reader.readLine();
            }
            for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                if (!line.isEmpty()) {
                    output.getRows().add(Arrays.copyOf(delimiter.split(line, -1), fields.size()));
                }
            }
        }
        return output;
    }
}
