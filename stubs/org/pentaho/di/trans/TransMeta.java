/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: a transformation's steps and
 * hops, written as a .ktr document by getXML().
 */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.xml.XmlSettings;
import org.pentaho.di.trans.step.StepMeta;

public class TransMeta {
    private String _name = null;
    private final List<StepMeta> _steps = new ArrayList<>();
    private final List<TransHopMeta> _hops = new ArrayList<>();

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    public List<StepMeta> getSteps() {
        return _steps;
    }

    public void addStep(final StepMeta step) {
        _steps.add(step);
    }

    public List<TransHopMeta> getHops() {
        return _hops;
    }

    public void addTransHop(final TransHopMeta hop) {
        _hops.add(hop);
    }

    /**
     * Writes only the name, steps and hops, with steps first. Kettle's own TransMeta.getXML writes
     * many more settings and puts the order element before the steps.
     */
    public String getXML() {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<transformation>\n");
        xml.append("<info>\n<name>").append(XmlSettings.escape(_name)).append("</name>\n</info>\n");
        for (final StepMeta step : _steps) {
            xml.append("<step>\n").append(step.getXML()).append("</step>\n");
        }
        xml.append("<order>\n");
        for (final TransHopMeta hop : _hops) {
            xml.append("<hop><from>").append(XmlSettings.escape(hop.getFromStep().getName()))
                    .append("</from><to>").append(XmlSettings.escape(hop.getToStep().getName()))
                    .append("</to></hop>\n");
        }
        return xml.append("</order>\n</transformation>\n").toString();
    }
}
