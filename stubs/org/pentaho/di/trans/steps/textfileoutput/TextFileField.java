/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: a field that a file output step writes.
 */
package org.pentaho.di.trans.steps.textfileoutput;

import org.pentaho.di.core.row.FieldSettings;

public class TextFileField extends FieldSettings {
}
