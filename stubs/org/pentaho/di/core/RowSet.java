/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the rows one step puts out,
 * every value a string, with the names of their fields.
 */
package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;

public class RowSet {
    private static final Comparator<String> VALUE_ORDER = Comparator.nullsFirst(Comparator.naturalOrder());

    private final List<String> _fields;
    private final List<String[]> _rows = new ArrayList<>();

    public RowSet(final List<String> fields) {
        _fields = fields;
    }

    public List<String> getFields() {
        return _fields;
    }

    public List<String[]> getRows() {
        return _rows;
    }

    /** The index of each named field; where two fields share a name, the first. */
    public int[] indexesOf(final String[] names) throws KettleException {
        final int[] indexes = new int[names.length];
        for (int i = 0; i < names.length; ++i) {
            indexes[i] = _fields.indexOf(names[i]);
            if (indexes[i] < 0) {
                throw new KettleException("field '" + names[i] + "' not found in " + _fields);
            }
        }
        return indexes;
    }

    /** Compares two rows on their key fields, in ascending, case-sensitive string order. */
    public static int compare(final String[] row1, final int[] keys1, final String[] row2, final int[] keys2) {
        for (int i = 0; i < keys1.length; ++i) {
            final int result = VALUE_ORDER.compare(row1[keys1[i]], row2[keys2[i]]);
            if (0 != result) {
                return result;
            }
        }
        return 0;
    }
}
