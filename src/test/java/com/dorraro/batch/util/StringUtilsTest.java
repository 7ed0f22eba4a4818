/*
 * Tests StringUtils splitting, literal replacement and reading a Reader up to a delimiter. The
 * upTo cases restart matching after a partial match, and a miss gives null.
 */
package com.dorraro.batch.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void splitKeepsEmptyFields() {
        // Leading, doubled and trailing separators each give an empty field: five fields from four
        // commas.
        assertArrayEquals(new String[]{"", "a", "", "b", ""}, StringUtils.split(",a,,b,", ','));
    }

    @Test
    public void splitAtWhitespaceHonoursQuotesAndEscapes() {
        // The double space gives no empty token, the quotes keep "two words" together, \' yields a
        // quote, and the escape \t yields a real tab.
        assertEquals(Arrays.asList("cmd", "two words", "it's", "a\tb"),
                StringUtils.splitAtWhitespace("cmd  \"two words\" it\\'s a\\tb"));
    }

    @Test
    public void replaceAllTakesTheStringLiterally() {
        // The $, ( and ) in the target are matched as plain text, not as a regular expression.
        assertEquals("x.x", StringUtils.replaceAll("$(v).$(v)", "$(v)", "x"));
    }

    @Test
    public void upToFindsMatchesThatOverlapAPartialOne() {
        // The first "a" starts a partial match that fails at the second "a", and the match
        // restarts there. Only the text before the delimiter is returned.
        assertEquals("a", StringUtils.upTo(new StringReader("aab"), "ab"));
        // The partial match "aa" fails at the third "a", and the match restarts one character
        // later, leaving "a" before it.
        assertEquals("a", StringUtils.upTo(new StringReader("aaab"), "aab"));

        final StringReader reader = new StringReader("key = value");
        // The delimiter is consumed, so remainder reads on from after "= ".
        assertEquals("key ", StringUtils.upTo(reader, "= "));
        assertEquals("value", StringUtils.remainder(reader));
        // When the delimiter never appears, upTo gives null instead of the text read.
        assertNull(StringUtils.upTo(new StringReader("abc"), "x"));
    }
}
