/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: written for this project
 * from what KettlePartitionMain calls.
 */
package org.pentaho.di.core;

import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.trans.steps.csvinput.CsvInputMeta;
import org.pentaho.di.trans.steps.mergejoin.MergeJoinMeta;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;
import org.pentaho.di.trans.steps.sort.SortRowsMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;

public class KettleEnvironment {
    /** Registers the step types; logging is left to the caller. */
    public static void init() {
        final PluginRegistry registry = PluginRegistry.getInstance();
        registry.registerPlugin(StepPluginType.class, CsvInputMeta.class, "CsvInput");
        registry.registerPlugin(StepPluginType.class, SortRowsMeta.class, "SortRows");
        registry.registerPlugin(StepPluginType.class, MergeJoinMeta.class, "MergeJoin");
        registry.registerPlugin(StepPluginType.class, ScriptValuesMetaMod.class, "ScriptValueMod");
        registry.registerPlugin(StepPluginType.class, TextFileOutputMeta.class, "TextFileOutput");
    }
}
