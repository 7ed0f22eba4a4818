/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the id of each registered
 * plugin, by plugin type and by the class of its meta.
 */
package org.pentaho.di.core.plugins;

import java.util.HashMap;
import java.util.Map;

public class PluginRegistry {
    private static final PluginRegistry INSTANCE = new PluginRegistry();

    private final Map<Class<?>, Map<Class<?>, String>> _pluginIds = new HashMap<>();

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    public void registerPlugin(final Class<?> pluginType, final Class<?> metaClass, final String id) {
        _pluginIds.computeIfAbsent(pluginType, type -> new HashMap<>()).put(metaClass, id);
    }

    /** The id under which the class of the meta is registered, or null. */
    public String getPluginId(final Class<?> pluginType, final Object meta) {
        final Map<Class<?>, String> ids = _pluginIds.get(pluginType);
        return (null == ids) ? null : ids.get(meta.getClass());
    }
}
