/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: a named step of a transformation,
 * with its type id, its meta and where it is drawn.
 */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.xml.XmlSettings;

public class StepMeta extends XmlSettings {
    private final StepMetaInterface _stepMetaInterface;

    public StepMeta(final String stepId, final String stepName, final StepMetaInterface stepMetaInterface) {
        set("name", stepName);
        set("type", stepId);
        _stepMetaInterface = stepMetaInterface;
    }

    public String getName() {
        return (String) get("name");
    }

    public StepMetaInterface getStepMetaInterface() {
        return _stepMetaInterface;
    }

    public void setDraw(final boolean draw) {
        set("draw", draw);
    }

    public void setLocation(final int x, final int y) {
        set("xloc", x);
        set("yloc", y);
    }

    @Override
    public String getXML() {
        return super.getXML() + _stepMetaInterface.getXML();
    }
}
