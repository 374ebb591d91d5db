/*
 * Checks that values written through AndroidPreferences and committed can be read by a second
 * instance made afterwards. The first test writes one key of each type plus one erased key, reads
 * them back and has acceptVisitor report each entry to the native callbacks that Engine records.
 * It then clears and commits. The second test checks that a double keeps its exact bits and that a
 * getter asked for a key stored as another type returns the caller's default.
 */
package com.zf3.preferences;

import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AndroidPreferencesTest extends HostTest {
    @Test
    public void committedValuesAreReadBackAndVisitedOncePerEntry() {
        AndroidPreferences prefs = new AndroidPreferences();
        prefs.setInt("i", 7);
        prefs.setLong("l", 8L);
        prefs.setFloat("f", 1.5f);
        prefs.setDouble("d", 0.1);
        prefs.setBool("b", true);
        prefs.setString("s", "x");
        prefs.setString("gone", "y");
        // The key is erased before the commit, so its pending write must be dropped and hasKey
        // must be false on the new instance.
        prefs.erase("gone");
        prefs.commit();

        AndroidPreferences read = new AndroidPreferences();
        assertEquals(7, read.getInt("i", 0));
        assertEquals(8L, read.getLong("l", 0));
        assertEquals(1.5f, read.getFloat("f", 0), 0);
        // The comparison has zero tolerance, so any detour through float would fail: 0.1f is not
        // equal to 0.1.
        assertEquals(0.1, read.getDouble("d", 0), 0);
        assertTrue(read.getBool("b", false));
        assertEquals("x", read.getString("s", null));
        assertFalse(read.hasKey("gone"));
        // Drops the calls recorded so far, so that only the visitor callbacks are collected below.
        Engine.reset();
        read.acceptVisitor(42);
        HashSet<String> visited = new HashSet<>();
        // Each entry becomes the method name followed by the args list's text, e.g. "onInt" +
        // "[42, i, 7]". A set is used because the order of the visits is not checked. The missing
        // "gone" entry shows that erased keys are not visited.
        for (Engine.Call call : Engine.calls()) visited.add(call.method + call.args);
        assertEquals(new HashSet<>(Arrays.asList("onInt[42, i, 7]", "onLong[42, l, 8]", "onFloat[42, f, 1.5]",
                "onDouble[42, d, 0.1]", "onBool[42, b, true]", "onString[42, s, x]")), visited);

        // These keys are set after the last commit and then cleared, so clear must also drop
        // pending writes for allKeys to be empty.
        read.setInt("level", 12);
        read.setDouble("speed", 2.5);
        read.clear();
        read.commit();
        assertEquals(0, new AndroidPreferences().allKeys().length);
    }

    @Test
    public void doublesStayExactAndOtherTypesGiveTheDefault() {
        AndroidPreferences prefs = new AndroidPreferences();
        // This NaN has non-canonical low bits, and the raw-bits comparison below fails if the
        // stored value is replaced by another NaN.
        prefs.setDouble("nan", Double.longBitsToDouble(0x7ff8000000000123L));
        prefs.setDouble("k", 2.5);
        // The same key is rewritten as a long, and the later type wins: getLong gives 5, while
        // getDouble and getInt give their defaults.
        prefs.setLong("k", 5);
        prefs.setInt("n", 3);
        prefs.commit();

        AndroidPreferences read = new AndroidPreferences();
        assertEquals(0x7ff8000000000123L, Double.doubleToRawLongBits(read.getDouble("nan", 0)));
        // The stored double is not handed out as a long, not even as its raw bits.
        assertEquals(-1L, read.getLong("nan", -1));
        assertEquals(5L, read.getLong("k", -1));
        assertEquals(-1, read.getDouble("k", -1), 0);
        assertEquals(-1, read.getInt("k", -1));
        assertEquals(-1L, read.getLong("n", -1));
        assertEquals(-1, read.getFloat("n", -1), 0);
        assertEquals(-1, read.getDouble("n", -1), 0);
        assertFalse(read.getBool("n", false));
        assertEquals("-", read.getString("n", "-"));
        read.clear();
        read.commit();
    }
}
