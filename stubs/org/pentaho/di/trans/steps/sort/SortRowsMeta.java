/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: sorts its rows on the named
 * fields, ascending, in case-sensitive string order, in memory; rows with equal keys keep their
 * order. The other settings are kept for the .ktr file.
 */
package org.pentaho.di.trans.steps.sort;

import java.util.Map;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.xml.XmlSettings;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Every key sorts ascending and case-sensitively whatever ascending and case_sensitive hold, and
 * unique_rows is ignored; Kettle applies each field's own direction and case setting and can pass
 * on only unique rows.
 */
public class SortRowsMeta extends XmlSettings implements StepMetaInterface {
    public void allocate(final int nrFields) {
        set("field_names", new String[nrFields]);
        set("ascending", new boolean[nrFields]);
        set("case_sensitive", new boolean[nrFields]);
    }

    public void setDirectory(final String directory) {
        set("directory", directory);
    }

    public void setPrefix(final String prefix) {
        set("prefix", prefix);
    }

    public void setSortSize(final String sortSize) {
        set("sort_size", sortSize);
    }

    public void setFreeMemoryLimit(final String freeMemoryLimit) {
        set("free_memory", freeMemoryLimit);
    }

    public void setCompressFiles(final boolean compressFiles) {
        set("compress", compressFiles);
    }

    public void setCompressFilesVariable(final String compressFilesVariable) {
        set("compress_variable", compressFilesVariable);
    }

    public void setOnlyPassingUniqueRows(final boolean onlyPassingUniqueRows) {
        set("unique_rows", onlyPassingUniqueRows);
    }

    public void setFieldName(final String[] fieldName) {
        set("field_names", fieldName);
    }

    public void setAscending(final boolean[] ascending) {
        set("ascending", ascending);
    }

    public void setCaseSensitive(final boolean[] caseSensitive) {
        set("case_sensitive", caseSensitive);
    }

    @Override
    public RowSet process(final Map<StepMeta, RowSet> inputs) throws Exception {
        final RowSet input = inputs.values().iterator().next();
        final int[] keys = input.indexesOf((String[]) get("field_names"));
        final RowSet output = new RowSet(input.getFields());
        output.getRows().addAll(input.getRows());
        output.getRows().sort((row1, row2) -> RowSet.compare(row1, keys, row2, keys));
        return output;
    }
}
