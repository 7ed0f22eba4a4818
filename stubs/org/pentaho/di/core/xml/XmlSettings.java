/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: settings kept by name, in the
 * order they were set, and written as XML elements for the .ktr file.
 */
package org.pentaho.di.core.xml;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

public class XmlSettings {
    private final Map<String, Object> _settings = new LinkedHashMap<>();

    protected void set(final String name, final Object value) {
        _settings.put(name, value);
    }

    protected Object get(final String name) {
        return _settings.get(name);
    }

    public String getXML() {
        final StringBuilder xml = new StringBuilder();
        for (final Map.Entry<String, Object> setting : _settings.entrySet()) {
            xml.append('<').append(setting.getKey()).append('>');
            appendValue(xml, setting.getValue());
            xml.append("</").append(setting.getKey()).append(">\n");
        }
        return xml.toString();
    }

    private static void appendValue(final StringBuilder xml, final Object value) {
        if (null != value && value.getClass().isArray()) {
            xml.append('\n');
            for (int i = 0; i < Array.getLength(value); ++i) {
                xml.append("<value>");
                appendValue(xml, Array.get(value, i));
                xml.append("</value>\n");
            }
        }
        else if (value instanceof XmlSettings) {
            xml.append('\n').append(((XmlSettings) value).getXML());
        }
        else if (value instanceof Boolean) {
            xml.append((Boolean) value ? "Y" : "N");
        }
        else if (null != value) {
            xml.append(escape(value.toString()));
        }
    }

    public static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
