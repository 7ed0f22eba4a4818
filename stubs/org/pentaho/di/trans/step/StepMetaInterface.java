/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: what every step type's meta does.
 */
package org.pentaho.di.trans.step;

import java.util.Map;

import org.pentaho.di.core.RowSet;

public interface StepMetaInterface {
    /** The step's settings as XML elements. */
    String getXML();

    /** Runs the step on the rows of the steps that lead to it, in the order of their hops. */
    RowSet process(Map<StepMeta, RowSet> inputs) throws Exception;
}
