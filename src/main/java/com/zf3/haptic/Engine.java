/*
 * Plays vibrations through the system Vibrator. On Android O and later it uses VibrationEffect
 * with amplitudes; on older versions it falls back to plain on/off timings. The Vibrator is
 * fetched from the app context on every call instead of being stored, and the constructor only
 * logs whether a vibrator and amplitude control are present.
 */
package com.zf3.haptic;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

public class Engine {
    public Engine() {
        Vibrator vibrator = getVibrator();
        boolean amplitude = hasAmplitudeControl();
        ZLog.debugMessage("Haptic",
                String.format("Haptic supported: %b, amplitude control: %b",
                        vibrator.hasVibrator(), amplitude));
    }

    /**
     * On versions before O the amplitude is ignored and only the duration in milliseconds is used.
     */
    public void playEvent(long duration, int amplitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createOneShot(duration, amplitude);
            getVibrator().vibrate(effect);
        } else {
            getVibrator().vibrate(duration);
        }
    }

    public void playPattern(long[] timings, int[] amplitudes) {
        // Either array being empty means there is nothing to play.
        if (timings.length == 0 || amplitudes.length == 0) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the waveform once.
            VibrationEffect effect = VibrationEffect.createWaveform(timings, amplitudes, -1);
            getVibrator().vibrate(effect);
        } else {
            // Converts timings into an off/on alternating pattern for the legacy API.
            long[] pattern = new long[timings.length + 1];
            int patternIndex = 0;

            long duration = 0;
            boolean enabled = false;

            for (int i = 0; i <= timings.length; ++i) {
                // Any positive amplitude counts as on, because the legacy API has no strength
                // levels. The loop runs one step past the end to flush the last run. Example:
                // timings [100,200,300] with amplitudes [0,255,0] give the pattern [100,200,0,0],
                // meaning wait 100 and vibrate 200, with the trailing off time dropped.
                boolean enable = i < timings.length && amplitudes[i] > 0;

                // Each switch between on and off closes the current run, and neighbouring steps in
                // the same state merge. The first entry written is an off time, so a pattern that
                // starts on writes 0 first.
                if (enable ^ enabled) {
                    pattern[patternIndex++] = duration;
                    duration = 0;
                    enabled = enable;
                }

                if (i < timings.length) {
                    duration += timings[i];
                }
            }

            getVibrator().vibrate(pattern, -1);
        }
    }

    public boolean isSupported() {
        return getVibrator().hasVibrator();
    }

    /**
     * Fetched on each call from CoreContext's app context, so Engine keeps no state.
     */
    private static Vibrator getVibrator() {
        return (Vibrator)CoreContext.getInstance().getAppContext()
                 .getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean hasAmplitudeControl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getVibrator().hasAmplitudeControl();
        } else {
            return false;
        }
    }
}
