/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the outcome of a transformation run.
 */
package org.pentaho.di.core;

public class Result {
    private final long _nrErrors;

    public Result(final long nrErrors) {
        _nrErrors = nrErrors;
    }

    public long getNrErrors() {
        return _nrErrors;
    }
}
