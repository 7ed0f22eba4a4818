/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves.
 */
package org.pentaho.di.core.exception;

public class KettleException extends Exception {
    public KettleException(final String message) {
        super(message);
    }

    public KettleException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
