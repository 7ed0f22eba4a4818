/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the plugin type under which
 * step types are registered.
 */
package org.pentaho.di.core.plugins;

public class StepPluginType {
}
