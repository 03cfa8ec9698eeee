/*
 * Tests the Functions helpers against fixed inputs: size and time formatting, $name templates,
 * splitting and trimming, MD5 and Base64, wildcard matching, decimal rounding, timing, the runtime
 * text, invalid-double checks and flattening of nested arrays and lists.
 */
package com.brirolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FunctionsTest {

    @Test
    public void humanreadableFilesize() {
        assertEquals("0 B", Functions.humanreadableFilesize(0));
        // 56000 / 1024 = 54.6875, shown with one decimal as 54.7 KB, and a negative size keeps its
        // sign; 1L << 50 stays in TB as 1,024, with a grouping comma.
        assertEquals("54.7 KB", Functions.humanreadableFilesize(56000));
        assertEquals("-54.7 KB", Functions.humanreadableFilesize(-56000));
        assertEquals("1,024 TB", Functions.humanreadableFilesize(1L << 50));
    }

    @Test
    public void humanreadableTimeInterval() {
        assertEquals("5s", Functions.humanreadableTimeInterval(5000));
        // 3723004 ms = 3600000 + 120000 + 3004, so 1h2m3.004s; whole seconds drop the fraction,
        // and 86405000 is one day plus 5 s, with zero hours and minutes still shown.
        assertEquals("1h2m3.004s", Functions.humanreadableTimeInterval(3723004));
        assertEquals("4.005s", Functions.humanreadableTimeInterval(4005));
        assertEquals("1d0h0m5s", Functions.humanreadableTimeInterval(86405000));
    }

    @Test
    public void parseGString() {
        Map<String, Object> binding = Collections.<String, Object>singletonMap("name", "World");
        // Both $name and ${name} are expanded, and an unknown name becomes empty.
        assertEquals("Hello World!", Functions.parseGString("Hello $name!", binding));
        assertEquals("Hello World!", Functions.parseGString("Hello ${name}!", binding));
        assertEquals("[]", Functions.parseGString("[$missing]", binding));
    }

    @Test
    public void splitStr() {
        // null gives an empty list, an empty separator gives the whole string, and a trailing
        // separator yields a trailing empty element.
        assertEquals(Collections.emptyList(), Functions.splitStr(null, ","));
        assertEquals(Arrays.asList("a,b"), Functions.splitStr("a,b", ""));
        assertEquals(Arrays.asList("a", "b", ""), Functions.splitStr("a,b,", ","));
    }

    @Test
    public void stringTrim() {
        // Spaces, tabs, CR and LF are cut from both ends; an all-whitespace string gives "".
        assertEquals("a b", Functions.stringTrim(" \t a b \r\n"));
        assertEquals("", Functions.stringTrim(" \t\r\n"));
    }

    @Test
    public void md5AndBase64() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Functions.str2md5("abc"));
        byte[] bytes = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("YWJj", Functions.toBase64(bytes));
        assertArrayEquals(bytes, Functions.toBinaryFromBase64("YWJj"));
    }

    @Test
    public void wildmatchString() {
        // The pattern must match the whole string, * matches any run of characters, and true as
        // the third argument ignores case.
        assertTrue(Functions.wildmatchString("*.txt", "notes.txt", false));
        assertFalse(Functions.wildmatchString("*.txt", "notes.txt.bak", false));
        assertFalse(Functions.wildmatchString("ab", "xaby", false));
        assertTrue(Functions.wildmatchString("a*c", "abbbc", false));
        assertTrue(Functions.wildmatchString("*.TXT", "a.txt", true));
        assertFalse(Functions.wildmatchString("*.TXT", "a.txt", false));
        // 正则元字符按字面匹配
        assertFalse(Functions.wildmatchString("a.b", "axb", false));
        assertTrue(Functions.wildmatchString("cost$(1)", "cost$(1)", false));
        // \* 不是通配符
        assertTrue(Functions.wildmatchString("a\\*", "a\\*", false));
        assertFalse(Functions.wildmatchString("a\\*", "a\\bc", false));
    }

    @Test
    public void scaleFunctions() {
        // 2.675 and 1.005 round up to 2.68 and 1.01 although their binary doubles lie slightly
        // below those decimals.
        assertEquals(2.68, Functions.scaleDouble(2.675, 2), 0);
        assertEquals("1.01", Functions.scaleDoubleString(1.005, 2));
        // The scale comes first in the list forms; 1.25 and 2.35 round to 1.3 and 2.4, and the
        // string form pads 2 to "2.00".
        assertArrayEquals(new double[] { 1.3, 2.4 }, Functions.scaleDoubleList(1, 1.25, 2.35), 0);
        assertArrayEquals(new String[] { "1.01", "2.00" }, Functions.scaleDoubleStringList(2, 1.005, 2));
    }

    @Test
    public void performTimeRunsRunnableAndDoCall() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        // The Runnable runs once, and the returned elapsed time is never negative.
        assertTrue(Functions.performTime((Runnable) () -> calls.add("run")) >= 0);
        // doCall is invoked with a null argument, which is why calls ends with null.
        Functions.performTime(new Object() {
            @SuppressWarnings("unused")
            Object doCall(Object arg) {
                return calls.add(arg);
            }
        });
        assertEquals(Arrays.asList("run", null), calls);
    }

    @Test
    public void javaEnvAndInvalidDouble() {
        assertTrue(Functions.getJavaEnv().startsWith("Java runtime"));
        // NaN or either infinity anywhere among the values counts as invalid.
        assertTrue(Functions.hasInvalidDouble(1.0, Double.NaN));
        assertTrue(Functions.hasInvalidDouble(Double.NEGATIVE_INFINITY));
        assertFalse(Functions.hasInvalidDouble(1.0, 2.0));
    }

    @Test
    public void toFlattenKeepsNulls() {
        Object[] nested = { 1, new Object[] { 2, Arrays.asList(3, new String[] { "4" }) }, null };
        // Nested arrays and lists are flattened depth-first in order, and a null element is kept.
        assertEquals(Arrays.asList(1, 2, 3, "4", null), Functions.toFlatten(nested));
    }
}
