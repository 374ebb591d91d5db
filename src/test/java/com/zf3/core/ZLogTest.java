/*
 * Checks, in a single log dump, the level prefix each ZLog method writes to the engine log. The
 * exception variants add the stack trace on its own line after the message. A message with a
 * format specifier is written as given, without formatting.
 */
package com.zf3.core;

import android.util.Log;

import com.zf3.HostTest;
import com.zf3.engine.Engine;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZLogTest extends HostTest {
    @Test
    public void eachLevelGoesToItsSinkTraceOnItsOwnLine() {
        Exception e = new Exception("boom");
        String trace = Log.getStackTraceString(e);
        // Clears whatever startup and the stack-trace capture logged, so the comparison sees only
        // the lines below.
        Engine.reset();
        ZLog.verbose("T", "a");
        ZLog.trace("T", "b");
        ZLog.debug("T", "c");
        ZLog.debugMessage("T", "d");
        // "e %d" appears unchanged in the expected text, so the message is not used as a format
        // string.
        ZLog.debugException("T", "e %d", e);
        ZLog.info("T", "f");
        ZLog.warning("T", "g");
        ZLog.warningException("T", "h", e);
        ZLog.warnWithCause("T", "i", e);
        ZLog.error("T", "j");
        ZLog.errorMessage("T", "k");
        ZLog.errorException("T", "l", e);
        assertEquals("V/T: a\nV/T: b\nD/T: c\nD/T: d\nD/T: e %d\n" + trace + "\nI/T: f\nW/T: g\nW/T: h\n" + trace
                + "\nW/T: i\n" + trace + "\nE/T: j\nE/T: k\nE/T: l\n" + trace + "\n", Engine.logText());
    }
}
