/*
 * Sets the host's memory, battery, carrier, Android id and build fields, then checks each value
 * AndroidDeviceInfo reads from them. The other two tests cover the advertising id fetch. One
 * checks that the id reads as empty until a fetch started by requestIdentifierForAdvertising
 * finishes. The other checks that a fetcher whose preference lookup keeps throwing gives up after
 * three attempts.
 */
package com.zf3.deviceinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndroidDeviceInfoTest extends HostTest {
    @Test
    public void deviceInfoReadsTheHost() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 1073741824 = 3221225472 bytes.
        memory.totalMem = 3L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Level 40 on a scale of 80 gives 40 / 80 = 0.5, the value batteryLevel must return.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName("Net");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setBrand("b");
        ShadowBuild.setManufacturer("m");
        ShadowBuild.setModel("x1");
        ShadowBuild.setVersionRelease("15");

        assertEquals("phone", AndroidDeviceInfo.type());
        assertEquals(3L << 30, AndroidDeviceInfo.totalMemory());
        assertEquals(0.5f, AndroidDeviceInfo.batteryLevel(), 0f);
        // The values are joined with spaces; "1.0" is the app version read from the host package.
        assertEquals("b m x1 15 Net 1.0 a1b2", AndroidDeviceInfo.brand() + " " + AndroidDeviceInfo.manufacturer() + " "
                + AndroidDeviceInfo.model() + " " + AndroidDeviceInfo.getOSVersion() + " " + AndroidDeviceInfo.carrier()
                + " " + AndroidDeviceInfo.appVersion() + " " + AndroidDeviceInfo.androidId());
        assertFalse(AndroidDeviceInfo.isRooted());
        assertTrue(AndroidDeviceInfo.areNotificationsWithEmojiSupported());
        // The new qualifiers apply to the checks that follow, and with a 1280dp by 800dp screen
        // isTablet returns true.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        assertTrue(AndroidDeviceInfo.isTablet());
    }

    @Test
    public void advertisingIdIsEmptyUntilReady() throws Exception {
        // The static fetcher is cleared so the request below starts a new fetch; the old one is
        // put back in finally.
        Object before = ReflectionHelpers.getStaticField(AndroidDeviceInfo.class, "advertisingIdFetcher");
        ReflectionHelpers.setStaticField(AndroidDeviceInfo.class, "advertisingIdFetcher", null);
        try {
            activity.getSharedPreferences("com.google.android.gms.ads.identifier", 0).edit().putString("id", "ad-1").commit();
            AndroidDeviceInfo.requestIdentifierForAdvertising();
            // The fetch has not finished right after the request, so the id reads as empty.
            assertEquals("", AndroidDeviceInfo.identifierForAdvertising());
            // Polls for up to 500 × 10 ms = 5 s, running the main looper each round.
            for (int i = 0; i < 500 && AndroidDeviceInfo.identifierForAdvertising().isEmpty(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("ad-1", AndroidDeviceInfo.identifierForAdvertising());
        } finally {
            ReflectionHelpers.setStaticField(AndroidDeviceInfo.class, "advertisingIdFetcher", before);
        }
    }

    @Test
    public void advertisingIdFetchStopsAfterThreeFailures() throws Exception {
        final AtomicInteger tries = new AtomicInteger();
        // Each preference lookup counts one attempt and throws, so every fetch attempt fails.
        AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher(new Activity() {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                tries.incrementAndGet();
                throw new IllegalStateException("no Play services");
            }
        });
        // Polls for up to about 5 s until the log holds the message three times, with text after
        // the last one.
        for (int i = 0; i < 500 && Engine.logText().split("no Play services").length < 4; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The extra wait gives a fourth attempt time to happen; tries staying at 3 shows it does
        // not.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(3, tries.get());
        assertFalse(fetcher.isReady());
    }
}
