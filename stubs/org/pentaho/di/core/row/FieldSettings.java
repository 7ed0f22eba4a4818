/*
 * Stand-in for Pentaho Kettle (PDI), which no registry here serves: the settings of a field of a
 * file step. Every value is read and written as a string; the rest is kept for the .ktr file.
 */
package org.pentaho.di.core.row;

import org.pentaho.di.core.xml.XmlSettings;

public class FieldSettings extends XmlSettings {
    public String getName() {
        return (String) get("name");
    }

    public void setName(final String name) {
        set("name", name);
    }

    public void setType(final int type) {
        set("type", type);
    }

    public void setFormat(final String format) {
        set("format", format);
    }

    public void setLength(final int length) {
        set("length", length);
    }

    public void setPrecision(final int precision) {
        set("precision", precision);
    }

    public void setCurrencySymbol(final String currencySymbol) {
        set("currency", currencySymbol);
    }

    public void setDecimalSymbol(final String decimalSymbol) {
        set("decimal", decimalSymbol);
    }

    public void setTrimType(final int trimType) {
        set("trim_type", trimType);
    }
}
