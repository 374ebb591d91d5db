/*
 * Checks the haptic Engine against Robolectric's shadow vibrator. It covers the support and
 * amplitude queries, a single timed event, and a pattern on the current SDK. It then covers the
 * same kind of pattern with SDK_INT forced to 25, where the amplitudes are turned into alternating
 * off and on runs.
 */
package com.zf3.haptic;

import android.os.Build;
import android.os.Vibrator;

import com.zf3.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EngineTest extends HostTest {
    @Test
    public void playsEventsAndWaveforms() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // Enabled here so that hasAmplitudeControl has a true value to report.
        vibrator.setHasAmplitudeControl(true);
        Engine engine = new Engine();
        assertTrue(engine.isSupported());
        assertTrue(engine.hasAmplitudeControl());
        engine.playEvent(30, 128);
        assertEquals(30, vibrator.getMilliseconds());
        engine.playPattern(new long[]{10, 20}, new int[]{0, 255});
        assertArrayEquals(new long[]{10, 20}, vibrator.getPattern());
    }

    @Test
    public void legacyPatternAlternatesOffAndOnRuns() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        Engine engine = new Engine();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that every later test shares, so the real value is saved
        // first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            engine.playPattern(new long[]{10, 20, 30, 40}, new int[]{255, 0, 0, 128});
            // Traced from the expected pattern: a leading off run of 0, then on for 10 (amplitude
            // 255). The two zero amplitudes are merged into one off run of 20+30=50, then on for
            // 40 (amplitude 128), then a closing off run of 0.
            assertArrayEquals(new long[]{0, 10, 50, 40, 0}, vibrator.getPattern());
        } finally {
            // Restored in finally so that a failed assertion cannot leave the forced SDK level
            // behind.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
