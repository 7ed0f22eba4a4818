/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves.
 */
package org.pentaho.di.core.logging;

public enum LogLevel {
    MINIMAL
}
