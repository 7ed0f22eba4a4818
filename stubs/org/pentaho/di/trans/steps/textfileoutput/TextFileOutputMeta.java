/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: writes the output fields of each
 * row, joined by the separator and ended by the newline, to the file that the row's file name field
 * names (plus "." and the extension), making its parent folders where createParentFolder is set.
 * A file is written with a header line of the field names when it is new or empty; fileAppended
 * keeps what a file holds, else it is overwritten. Each file stays open until the step ends. The
 * other settings are kept for the .ktr file.
 */
package org.pentaho.di.trans.steps.textfileoutput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.xml.XmlSettings;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Values are written bare and never enclosed, so one that holds the separator splits its column,
 * whereas Kettle encloses such values (and every value when enclosure is forced); the footer,
 * compression and field formats are not applied here either.
 */
public class TextFileOutputMeta extends XmlSettings implements StepMetaInterface {
    public void allocate(final int nrFields) {
        set("fields", new TextFileField[nrFields]);
    }

    public void setSeparator(final String separator) {
        set("separator", separator);
    }

    public void setEnclosureForced(final boolean enclosureForced) {
        set("enclosure_forced", enclosureForced);
    }

    public void setEnclosureFixDisabled(final boolean enclosureFixDisabled) {
        set("enclosure_fix_disabled", enclosureFixDisabled);
    }

    public void setHeaderEnabled(final boolean headerEnabled) {
        set("header", headerEnabled);
    }

    public void setFooterEnabled(final boolean footerEnabled) {
        set("footer", footerEnabled);
    }

    public void setFileFormat(final String fileFormat) {
        set("format", fileFormat);
    }

    public void setFileCompression(final String fileCompression) {
        set("compression", fileCompression);
    }

    public void setEncoding(final String encoding) {
        set("encoding", encoding);
    }

    public void setEndedLine(final String endedLine) {
        set("ended_line", endedLine);
    }

    public void setFileNameInField(final boolean fileNameInField) {
        set("file_name_in_field", fileNameInField);
    }

    public void setFileNameField(final String fileNameField) {
        set("file_name_field", fileNameField);
    }

    public void setCreateParentFolder(final boolean createParentFolder) {
        set("create_parent_folder", createParentFolder);
    }

    public void setExtension(final String extension) {
        set("extension", extension);
    }

    public void setOutputFields(final TextFileField[] outputFields) {
        set("fields", outputFields);
    }

    public void setAddToResultFiles(final boolean addToResultFiles) {
        set("add_to_result_filenames", addToResultFiles);
    }

    public void setNewline(final String newline) {
        set("newline", newline);
    }

    public void setFileAppended(final boolean fileAppended) {
        set("append", fileAppended);
    }

    @Override
    public RowSet process(final Map<StepMeta, RowSet> inputs) throws Exception {
        final RowSet input = inputs.values().iterator().next();
        final TextFileField[] outputFields = (TextFileField[]) get("fields");
        final String[] names = new String[outputFields.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = outputFields[i].getName();
        }
        final int[] indexes = input.indexesOf(names);
        final int fileNameIndex = input.indexesOf(new String[]{(String) get("file_name_field")})[0];
        final String extension = (String) get("extension");

        final Map<String, Writer> writers = new LinkedHashMap<>();
        try {
            for (final String[] row : input.getRows()) {
                // The file name always comes from the row's field, even when fileNameInField is
                // false, where Kettle would use its configured file name.
                final String fileName = row[fileNameIndex] + (extension.isEmpty() ? "" : "." + extension);
                Writer writer = writers.get(fileName);
                if (null == writer) {
                    writer = open(new File(fileName), names);
                    writers.put(fileName, writer);
                }
                final String[] values = new String[indexes.length];
                for (int i = 0; i < indexes.length; ++i) {
                    values[i] = (null == row[indexes[i]]) ? "" : row[indexes[i]];
                }
                writeLine(writer, values);
            }
        }
        finally {
            for (final Writer writer : writers.values()) {
                writer.close();
            }
        }
        return input;
    }

    private Writer open(final File file, final String[] names) throws IOException {
        final File parent = file.getAbsoluteFile().getParentFile();
        if (Boolean.TRUE.equals(get("create_parent_folder")) && !parent.exists()) {
            parent.mkdirs();
        }
        final boolean append = Boolean.TRUE.equals(get("append"));
        final boolean writeHeader = Boolean.TRUE.equals(get("header")) && (!append || 0 == file.length());
        // FileWriter encodes with the platform default charset rather than the encoding setting,
        // which Kettle would use.
        final Writer writer = new FileWriter(file, append);
        if (writeHeader) {
            writeLine(writer, names);
        }
        return writer;
    }

    private void writeLine(final Writer writer, final String[] values) throws IOException {
        writer.write(String.join((String) get("separator"), values) + get("newline"));
    }
}
