/*
 * Tests that PropUtils.resolvePropertyReferences replaces each $(name) in the values, in place. It
 * resolves through chains, turns unknown names into empty text, and throws on cycles.
 */
package com.dorraro.batch.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class PropUtilsTest {
    @Test
    public void resolvesChainedReferences() {
        final Properties props = new Properties();
        // base is set last and file goes through dir to base, so resolution must follow chains
        // rather than insertion order.
        props.setProperty("dir", "$(base)/data");
        props.setProperty("file", "$(dir)/in.csv");
        props.setProperty("base", "/srv");

        PropUtils.resolvePropertyReferences(props);

        assertEquals("/srv/data/in.csv", props.getProperty("file"));
        assertEquals("/srv/data", props.getProperty("dir"));
    }

    @Test
    public void resolvesUnknownReferenceToEmpty() {
        final Properties props = new Properties();
        props.setProperty("file", "$(NO_SUCH_PROPERTY_OR_ENV)in.csv");

        PropUtils.resolvePropertyReferences(props);

        // The unknown reference becomes empty, leaving only the literal text.
        assertEquals("in.csv", props.getProperty("file"));
    }

    @Test(expected = RuntimeException.class)
    public void refusesCyclicReferences() {
        final Properties props = new Properties();
        // a refers to b and b back to a; resolving either never ends, so a RuntimeException is
        // expected.
        props.setProperty("a", "$(b)");
        props.setProperty("b", "x$(a)");

        PropUtils.resolvePropertyReferences(props);
    }
}
