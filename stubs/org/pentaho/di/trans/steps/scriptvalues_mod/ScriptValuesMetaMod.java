/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: runs its JavaScripts through
 * Rhino once for each row, with each field bound to a variable of its name (where two fields share a
 * name, the first), and appends the value of each script variable named in fieldname, under its name
 * in rename where one is given, as a new string field. The other settings are kept for the .ktr file.
 */
package org.pentaho.di.trans.steps.scriptvalues_mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XmlSettings;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Every script runs once for each row, field values reach the scripts as strings, and each new
 * field is appended as a string; Kettle instead runs start and end scripts once, converts new
 * fields to the set type, length and precision, and can replace an existing field where replace is
 * set, none of which this stub does.
 */
public class ScriptValuesMetaMod extends XmlSettings implements StepMetaInterface {
    public void setCompatible(final boolean compatible) {
        set("compatible", compatible);
    }

    public void setOptimizationLevel(final String optimizationLevel) {
        set("optimization_level", optimizationLevel);
    }

    public void setJSScripts(final ScriptValuesScript[] scripts) {
        set("js_scripts", scripts);
    }

    public void setFieldname(final String[] fieldname) {
        set("field_names", fieldname);
    }

    public void setRename(final String[] rename) {
        set("renames", rename);
    }

    public void setType(final int[] type) {
        set("types", type);
    }

    public void setLength(final int[] length) {
        set("lengths", length);
    }

    public void setPrecision(final int[] precision) {
        set("precisions", precision);
    }

    public void setReplace(final boolean[] replace) {
        set("replaces", replace);
    }

    @Override
    public RowSet process(final Map<StepMeta, RowSet> inputs) throws Exception {
        final RowSet input = inputs.values().iterator().next();
        final String[] fieldnames = (String[]) get("field_names");
        final String[] renames = (String[]) get("renames");

        final List<String> fields = new ArrayList<>(input.getFields());
        for (int i = 0; i < fieldnames.length; ++i) {
            fields.add((null == renames[i] || renames[i].isEmpty()) ? fieldnames[i] : renames[i]);
        }
        final RowSet output = new RowSet(fields);

        try (Context context = Context.enter()) {
            final ScriptableObject standardObjects = context.initStandardObjects();
            final List<Script> scripts = new ArrayList<>();
            for (final ScriptValuesScript script : (ScriptValuesScript[]) get("js_scripts")) {
                scripts.add(context.compileString(script.getScript(), "script", 1, null));
            }

            for (final String[] row : input.getRows()) {
                final Scriptable rowScope = context.newObject(standardObjects);
                rowScope.setPrototype(standardObjects);
                rowScope.setParentScope(null);
                for (int i = input.getFields().size() - 1; i >= 0; --i) {
                    ScriptableObject.putProperty(rowScope, input.getFields().get(i), row[i]);
                }
                for (final Script script : scripts) {
                    script.exec(context, rowScope);
                }

                final String[] outputRow = Arrays.copyOf(row, fields.size());
                for (int i = 0; i < fieldnames.length; ++i) {
                    final Object value = ScriptableObject.getProperty(rowScope, fieldnames[i]);
                    if (Scriptable.NOT_FOUND == value) {
                        throw new KettleException("the script does not set '" + fieldnames[i] + "'");
                    }
                    outputRow[row.length + i] = Context.toString(value);
                }
                output.getRows().add(outputRow);
            }
        }
        return output;
    }
}
