/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: a field that a file input step reads.
 */
package org.pentaho.di.trans.steps.textfileinput;

import org.pentaho.di.core.row.FieldSettings;

public class TextFileInputField extends FieldSettings {
}
