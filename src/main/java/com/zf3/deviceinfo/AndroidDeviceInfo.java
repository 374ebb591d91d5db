/*
 * Static device queries: screen class, memory, battery, carrier, build and app identifiers, a root
 * check and the advertising id. Most read the activity or application context from the CoreContext
 * singleton; when it is missing, they log an error and return a fallback value. The advertising id
 * takes two steps: requestIdentifierForAdvertising starts a single background fetcher, and
 * identifierForAdvertising returns its id once that fetcher is ready.
 */
package com.zf3.deviceinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

import java.io.File;

public class AndroidDeviceInfo {
    /**
     * Created at most once, by requestIdentifierForAdvertising, and shared by all callers.
     */
    private static AdvertisingIdFetcher advertisingIdFetcher;

    public static boolean isTablet() {
        Activity currentActivity = CoreContext.getInstance().getActivity();
        if (currentActivity == null) {
            ZLog.error("AndroidDeviceInfo", "Valid Activity instance is required for the \"isTablet\" method to work.");
            return false;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixels divided by dots per inch gives each side in inches. For example, 1080x1920 at 440
        // dpi gives about 2.45 and 4.36 inches and a diagonal near 5.0, so the device counts as a
        // phone against the 6.5-inch threshold.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        return (screenInches >= 6.5f);
    }

    /**
     * Returns the total memory the system reports, in bytes, or -1 when no application context is
     * set.
     */
    public static long totalMemory() {
        Context context = CoreContext.getInstance().getAppContext();
        if (context == null) {
            ZLog.error("AndroidDeviceInfo", "Valid application context is required for the \"totalMemory\" method to work.");
            return -1;
        }

        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        return memInfo.totalMem;
    }

    public static float batteryLevel() {
        Context context = CoreContext.getInstance().getAppContext();
        if (context == null) {
            ZLog.error("AndroidDeviceInfo", "Valid application context is required for the \"batteryLevel\" method to work.");
            // 0 is returned both for a missing context and for an empty battery, so callers cannot
            // tell these apart.
            return 0;
        }

        // Register receiver for ACTION_BATTERY_CHANGED.
        // Always returns the most recent sticky intent, so we can pass a null broadcast receiver and read level from there.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            ZLog.error("AndroidDeviceInfo", "Can't register receiver for battery status");
            return 0;
        }

        // The defaults of 0 and 1 make a missing extra yield 0 instead of dividing by zero. Level
        // 57 on scale 100 returns 0.57, so the result is a fraction, not a percentage.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        return (float) level / (float) scale;
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String carrier() {
        Context context = CoreContext.getInstance().getAppContext();
        if (context == null) {
            ZLog.error("AndroidDeviceInfo", "Valid application context is required for the \"carrier\" method to work.");
            return "Unknown";
        }

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            return "Unknown";
        }
        // An empty operator name is returned as is; only null becomes "Unknown".
        String simOperatorName = telephonyManager.getSimOperatorName();
        if (simOperatorName == null) {
            return "Unknown";
        }
        return simOperatorName;
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    public static String model() {
        return Build.MODEL;
    }

    /**
     * Without an activity, isTablet returns false, so this yields "phone".
     */
    public static String type() {
        return isTablet() ? "tablet" : "phone";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the versionName of this app's own package; "UNDEFINED" is returned only when the
     * package lookup fails.
     */
    public static String appVersion() {
        try {
            Activity currentActivity = CoreContext.getInstance().getActivity();
            PackageInfo info = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "UNDEFINED";
        }
    }

    /**
     * Returns an empty string and logs a warning on each call until the fetcher has an id.
     */
    public static String identifierForAdvertising() {
        if (advertisingIdFetcher == null || !advertisingIdFetcher.isReady()) {
            ZLog.warning("AndroidDeviceInfo", "Ad id info is not ready yet or is not available at all.");
            return "";
        }

        return advertisingIdFetcher.getAdvertisingId();
    }

    /**
     * True on API level 19 (KITKAT) and above.
     */
    public static boolean areNotificationsWithEmojiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Falls back to "UNDEFINED" when the secure setting is null.
     */
    public static String androidId() {
        String id = Settings.Secure.getString(CoreContext.getInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "UNDEFINED" : id;
    }

    /**
     * Reports rooted as soon as a file named su exists in any of the listed directories; only
     * these eight paths are checked.
     */
    public static boolean isRooted() {
        for (String pathDir : new String[]{
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        }) {
            if (new File(pathDir + "su").exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first call that finds an activity creates the fetcher, and later calls return at
     * once. Once its three attempts are used up, the id stays unavailable for the rest of the
     * process.
     */
    public static void requestIdentifierForAdvertising() {
        if (advertisingIdFetcher != null) {
            return;
        }

        Activity currentActivity = CoreContext.getInstance().getActivity();
        if (currentActivity == null) {
            ZLog.error("AndroidDeviceInfo", "Valid Activity instance is required for the \"requestIdentifierForAdvertising\" method to work.");
            return;
        }

        advertisingIdFetcher = new AdvertisingIdFetcher(currentActivity);
    }
}
