/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: a named JavaScript of a script step.
 */
package org.pentaho.di.trans.steps.scriptvalues_mod;

import org.pentaho.di.core.xml.XmlSettings;

public class ScriptValuesScript extends XmlSettings {
    public ScriptValuesScript(final int scriptType, final String scriptName, final String script) {
        set("type", scriptType);
        set("name", scriptName);
        set("script", script);
    }

    public String getScript() {
        return (String) get("script");
    }
}
