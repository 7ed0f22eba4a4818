/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the steps whose rows a step
 * reads as info, in order.
 */
package org.pentaho.di.trans.step;

public class StepIOMeta {
    private StepMeta[] _infoSteps = new StepMeta[0];

    public StepMeta[] getInfoSteps() {
        return _infoSteps;
    }

    public void setInfoSteps(final StepMeta[] infoSteps) {
        _infoSteps = infoSteps;
    }
}
