/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: runs a transformation. Each step
 * runs once the steps whose hops lead to it have run, on all of their rows; a failing step is
 * reported on stderr, ends the run and counts as an error of the result.
 */
package org.pentaho.di.trans;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.trans.step.StepMeta;

public class Trans {
    private final TransMeta _transMeta;
    private final Map<StepMeta, RowSet> _outputs = new HashMap<>();
    private Thread _runner = null;
    private long _nrErrors = 0;

    public Trans(final TransMeta transMeta) {
        _transMeta = transMeta;
    }

    public void setLogLevel(final LogLevel logLevel) {
        // this stand-in logs only a failing step, which every level shows
    }

    public void execute(final String[] arguments) {
        _runner = new Thread(this::runSteps, _transMeta.getName());
        _runner.start();
    }

    public void waitUntilFinished() {
        try {
            _runner.join();
        }
        catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public Result getResult() {
        return new Result(_nrErrors);
    }

    private void runSteps() {
        try {
            for (final StepMeta step : _transMeta.getSteps()) {
                runStep(step);
            }
        }
        catch (final KettleException ex) {
            System.err.println(_transMeta.getName() + ": " + ex.getMessage());
            _nrErrors++;
        }
    }

    private RowSet runStep(final StepMeta step) throws KettleException {
        RowSet output = _outputs.get(step);
        if (null == output) {
            final Map<StepMeta, RowSet> inputs = new LinkedHashMap<>();
            for (final TransHopMeta hop : _transMeta.getHops()) {
                if (hop.getToStep() == step) {
                    inputs.put(hop.getFromStep(), runStep(hop.getFromStep()));
                }
            }
            try {
                output = step.getStepMetaInterface().process(inputs);
            }
            catch (final Exception ex) {
                throw new KettleException("step '" + step.getName() + "' failed: " + ex, ex);
            }
            _outputs.put(step, output);
        }
        return output;
    }
}
