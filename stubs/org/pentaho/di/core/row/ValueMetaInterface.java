/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the value type and trim type constants.
 */
package org.pentaho.di.core.row;

public interface ValueMetaInterface {
    int TYPE_STRING = 2;

    int TRIM_TYPE_NONE = 0;
}
