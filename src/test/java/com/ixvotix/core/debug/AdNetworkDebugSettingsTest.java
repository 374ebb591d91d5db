/*
 * Checks the ad format enum's defaults and its int mapping: each format starts enabled and not
 * loading, formats map to 1 upward in declaration order and back, and an int beyond them is
 * rejected.
 */
package com.ixvotix.core.debug;

import com.ixvotix.core.debug.AdNetworkDebugSettings.AdFormat;

import org.junit.Test;

import static org.junit.Assert.*;

public class AdNetworkDebugSettingsTest {
    @Test
    public void formatsStartEnabledAndNotLoadingAndMapToTheirInts() {
        AdNetworkDebugSettings settings = new AdNetworkDebugSettings();
        int value = 1;
        for (AdFormat format : AdFormat.values()) {
            assertTrue(settings.isFormatEnabled(format));
            assertFalse(settings.isFormatLoading(format));
            assertEquals(value, format.toInt());
            assertSame(format, AdFormat.fromInt(value++));
        }
        try {
            AdFormat.fromInt(4);
            fail();
        } catch (IllegalArgumentException expected) {
            // Only 1 to 3 are formats.
        }
    }
}
