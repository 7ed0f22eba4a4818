/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: a hop that hands the rows of
 * one step on to another.
 */
package org.pentaho.di.trans;

import org.pentaho.di.trans.step.StepMeta;

public class TransHopMeta {
    private final StepMeta _fromStep;
    private final StepMeta _toStep;

    public TransHopMeta(final StepMeta fromStep, final StepMeta toStep) {
        _fromStep = fromStep;
        _toStep = toStep;
    }

    public StepMeta getFromStep() {
        return _fromStep;
    }

    public StepMeta getToStep() {
        return _toStep;
    }
}
