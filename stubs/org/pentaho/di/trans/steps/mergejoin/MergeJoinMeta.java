/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: an INNER merge join of its two
 * info steps, both sorted on their keys. Each pair of rows with equal keys gives one row: the first
 * step's fields followed by the second's.
 */
package org.pentaho.di.trans.steps.mergejoin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XmlSettings;
import org.pentaho.di.trans.step.StepIOMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only the INNER join type runs here and any other throws in process, whereas Kettle's Merge Join
 * also performs LEFT OUTER, RIGHT OUTER and FULL OUTER joins; keys are compared as strings rather
 * than by the fields' types.
 */
public class MergeJoinMeta extends XmlSettings implements StepMetaInterface {
    private final StepIOMeta _stepIOMeta = new StepIOMeta();

    public void allocate(final int nrKeys1, final int nrKeys2) {
        set("keys_1", new String[nrKeys1]);
        set("keys_2", new String[nrKeys2]);
    }

    public void setJoinType(final String joinType) {
        set("join_type", joinType);
    }

    public void setKeyFields1(final String[] keyFields1) {
        set("keys_1", keyFields1);
    }

    public void setKeyFields2(final String[] keyFields2) {
        set("keys_2", keyFields2);
    }

    public StepIOMeta getStepIOMeta() {
        return _stepIOMeta;
    }

    @Override
    public String getXML() {
        final StepMeta[] infoSteps = _stepIOMeta.getInfoSteps();
        return super.getXML() + "<step1>" + escape(infoSteps[0].getName()) + "</step1>\n"
                + "<step2>" + escape(infoSteps[1].getName()) + "</step2>\n";
    }

    @Override
    public RowSet process(final Map<StepMeta, RowSet> inputs) throws Exception {
        if (!"INNER".equals(get("join_type"))) {
            throw new KettleException("join type '" + get("join_type") + "' is not supported by this stand-in");
        }
        final RowSet first = inputs.get(_stepIOMeta.getInfoSteps()[0]);
        final RowSet second = inputs.get(_stepIOMeta.getInfoSteps()[1]);
        final int[] keys1 = first.indexesOf((String[]) get("keys_1"));
        final int[] keys2 = second.indexesOf((String[]) get("keys_2"));

        final List<String> fields = new ArrayList<>(first.getFields());
        fields.addAll(second.getFields());
        final RowSet output = new RowSet(fields);

        final List<String[]> rows1 = first.getRows();
        final List<String[]> rows2 = second.getRows();
        int i = 0;
        int j = 0;
        while (i < rows1.size() && j < rows2.size()) {
            final int order = RowSet.compare(rows1.get(i), keys1, rows2.get(j), keys2);
            if (order < 0) {
                ++i;
            }
            else if (order > 0) {
                ++j;
            }
            else {
                // every row of the second step's run of equal keys joins each row of the first's
                int end2 = j;
                while (end2 < rows2.size() && 0 == RowSet.compare(rows1.get(i), keys1, rows2.get(end2), keys2)) {
                    ++end2;
                }
                final String[] row1 = rows1.get(i);
                for (final String[] row2 : rows2.subList(j, end2)) {
                    final String[] row = new String[row1.length + row2.length];
                    System.arraycopy(row1, 0, row, 0, row1.length);
                    System.arraycopy(row2, 0, row, row1.length, row2.length);
                    output.getRows().add(row);
                }
                ++i;
            }
        }
        return output;
    }
}
