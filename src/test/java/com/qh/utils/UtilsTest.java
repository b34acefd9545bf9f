/*
 * Checks the reflection and logging helpers. ReflectUtils finds classes, reads and writes private
 * fields and calls methods by name, returning null or the caller's fail value when a lookup
 * misses. ReverseUtils splits long log messages, builds and logs stack traces, and logs the
 * classes of two values.
 */
package com.qh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The reflection and trace helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * A private field and package-private methods, so the helpers must be able to reach non-public
     * members.
     */
    static class Sample {
        private int count = 3;

        static String hello(String name) {
            return "hi " + name;
        }

        String twice(String text) {
            return text + text;
        }
    }

    @Test
    public void reflectUtilsReadsWritesAndCallsOrGivesTheFailValue() {
        assertEquals(String.class, ReflectUtils.getClass("java.lang.String"));
        assertNull(ReflectUtils.getClass("no.such.Type"));

        Sample sample = new Sample();
        ReflectUtils.setFieldInt(sample, "count", 7);
        assertEquals(7, ReflectUtils.getFieldInt(sample, "count", -1));
        assertEquals(-1, ReflectUtils.getFieldInt(sample, "missing", -1));
        // Reading the int field as a long gives the fail value, so a read succeeds only when the
        // field has the exact type asked for.
        assertEquals(-1L, ReflectUtils.getFieldLong(sample, "count", -1L));
        assertEquals("fail", ReflectUtils.getFieldObject(sample, "missing", "fail"));

        assertEquals("hi a", ReflectUtils.invokeStaticMethod(Sample.class, "hello", "a"));
        assertEquals("hi b", ReflectUtils.invokeStaticMethod(Sample.class.getName(), "hello", "b"));
        assertEquals("abab", ReflectUtils.invokeMethod(sample, "twice", "ab"));
        assertNull(ReflectUtils.invokeMethod(sample, "missing"));
        // An unknown class name gives null instead of throwing.
        assertNull(ReflectUtils.invokeStaticMethod("no.such.Type", "hello", "c"));
    }

    @Test
    public void reverseUtilsSplitsLongMessagesAndTracesStacksAndClasses() {
        StringBuilder text = new StringBuilder();
        // Builds 300 characters that cycle through a to z.
        for (int i = 0; i < 300; i++) {
            text.append((char) ('a' + i % 26));
        }
        ReverseUtils.traceSplitLog("split", "h:", text.toString());
        ReverseUtils.traceSplitLog("split", "h:", null);
        // The message is split into 128-character pieces of 128, 128 and 44 characters, each
        // prefixed with "h:". A null message is logged as "h:null".
        assertEquals(List.of("h:" + text.substring(0, 128), "h:" + text.substring(128, 256), "h:" + text.substring(256),
                "h:null"), messages("split"));

        String stack = ReverseUtils.getTraceStack("why");
        assertTrue(stack.startsWith("java.lang.RuntimeException: why"));
        assertTrue(stack.contains("UtilsTest.reverseUtilsSplitsLongMessagesAndTracesStacksAndClasses"));

        ReverseUtils.traceHookClassName("hook", "s", null);
        // Each class is logged in brackets, and a null value is logged as [null].
        assertTrue(messages("qhxx_ReverseUtils").contains("id=hook: o1.class=[java.lang.String], o2.class=[null]"));

        ReverseUtils.traceStack("stack here");
        assertTrue(messages("qhxx_ReverseUtils").contains("java.lang.RuntimeException: stack here"));
    }

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
