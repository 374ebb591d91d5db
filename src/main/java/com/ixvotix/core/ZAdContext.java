/*
 * Registers one ad service with the core context that gives ad code device, app and settings data:
 * screen width and tablet detection, connectivity, app version, the manifest orientation, the last
 * known location, and flags read from the native settings service. It also owns a private event
 * bus for ad events and a two-thread scheduled pool for ad work. Construction removes the ad cache
 * folder, and getCacheFileDir creates it again when next asked. Calls that read native settings
 * return a fallback (false, true or an empty map) while that service is not registered.
 */
package com.ixvotix.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.zf3.core.ZLog;
import com.zf3.core.CoreContext;
import com.zf3.threads.ThreadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class ZAdContext {
    /**
     * Seconds getTargetParametersOnGlThread waits for the game thread before it returns an empty
     * map.
     */
    private static final int s_maxTargetParametersTimeout = 3;

    /**
     * Kept apart from the core event bus; an event with no subscriber is neither logged nor
     * reposted, so posting one nobody listens to is silent.
     */
    private final EventBus m_eventBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
    /**
     * Shared by runOnAdThread and by callers of getAdThreadScheduler, so at most two ad tasks run
     * at once.
     */
    private final ScheduledExecutorService m_adThreadScheduler = Executors.newScheduledThreadPool(2);
    private final AdvertisingId m_advertisingId = new AdvertisingId(this);

    public enum Orientation {
        Portrait, Landscape, Both
    }

    /**
     * Reached only through initialize. getCacheFileDir creates the folder if it is absent and
     * deleteRecursive then removes it with its contents, so each new context starts without it; if
     * creation fails the null makes deleteRecursive return false.
     */
    private ZAdContext() {
        // If cache folder exists, delete it.
        deleteRecursive(getCacheFileDir());
    }

    /**
     * Each call builds and registers a new instance; nothing here stops a second call.
     */
    public static void initialize() {
        CoreContext.getInstance().registerService(new ZAdContext());
    }

    public final EventBus getAdEventBus() {
        return m_eventBus;
    }

    // Storage directory for cached ad files; null if it can't be created.
    public final File getCacheFileDir() {
        final Context context = CoreContext.getInstance().getAppContext();
        final File cacheDir = new File(context.getFilesDir() + "/ads_cache");
        // An existing folder is returned without calling mkdir, and mkdir creates only this last
        // level under the files directory.
        if (!cacheDir.exists() && !cacheDir.mkdir()) {
            ZLog.debug("Ads", "Can't create directory.");
            return null;
        }
        return cacheDir;
    }

    /**
     * Needs at least 600 px width and a diagonal over 6.5 inches; e.g. 1200x1920 px at 240 dpi
     * gives 5.0 x 8.0 in and sqrt(25 + 64) ≈ 9.43, a tablet, while 1080x1920 px at 440 dpi gives
     * about 2.45 x 4.36 in, ≈ 5.0, not one.
     */
    public boolean isTablet() {
        final Activity activity = CoreContext.getInstance().getActivity();

        if (activity != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Don't consider devices < 600 pixels wide tablets.
            if (dm.widthPixels < 600) {
                return false;
            }

            // xdpi and ydpi are physical pixels per inch, so x and y are the screen sides in
            // inches.
            float x = dm.widthPixels / dm.xdpi;
            float y = dm.heightPixels / dm.ydpi;
            double diagonal = Math.sqrt((x * x) + (y * y));

            return diagonal > 6.5;
        } else {
            return false;
        }
    }

    /**
     * Pixels divided by density, truncated: 1080 px at density 2.75 gives 392 dip; 0 without an
     * activity.
     */
    public int getScreenWidthInDip() {
        final Activity activity = CoreContext.getInstance().getActivity();
        if (activity != null) {
            final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            return (int) (metrics.widthPixels / metrics.density);
        } else {
            return 0;
        }
    }

    public boolean hasInternetConnection() {
        // Reads the service through the activity, so an activity must be set; the result only says
        // an active network exists, not that it is connected.
        final ConnectivityManager connectivityManager = (ConnectivityManager) CoreContext.getInstance().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    public String getAppVersion() {
        final Context context = CoreContext.getInstance().getAppContext();
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    /**
     * Maps the orientation declared for the current activity; any other value, such as unspecified
     * or full sensor, and a failed lookup give Both. An activity must be set.
     */
    @SuppressLint("SwitchIntDef")
    public Orientation getPreferredDeviceOrientation() {
        final Activity activity = CoreContext.getInstance().getActivity();
        final PackageManager pm = activity.getPackageManager();
        try {
            final ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), 0);
            switch (activityInfo.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    return Orientation.Landscape;

                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    return Orientation.Portrait;
            }

            return Orientation.Both;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return Orientation.Both;
        }
    }

    /**
     * Null when location is not allowed, when no LocationManager exists, or when the lookup
     * throws; otherwise the network provider's last fix, which may itself be null.
     */
    public Location getCurrentGeoLocation() {
        if (!isLocationAllowed()) return null;
        final LocationManager locationManager = (LocationManager) CoreContext.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        } catch (Exception e) {
            ZLog.warning("Ads", "Geolocation permission is not granted.");
            return null;
        }
    }

    private boolean permissionGranted(final String permission) {
        return ContextCompat.checkSelfPermission(CoreContext.getInstance().getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either coarse or fine permission is enough, and the native setting must then also allow
     * location; false while settings are not registered.
     */
    public boolean isLocationAllowed() {
        if (!permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
            && !permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }

        final AndroidAdSettings nativeSettings = CoreContext.getInstance().getService(AndroidAdSettings.class);
        if (nativeSettings == null) {
            ZLog.error("Ads", "`isLocationAllowed` was called before C++ plugin initialization.");
            return false;
        }
        return nativeSettings.nativeIsLocationAllowed();
    }

    public boolean isCoppaRestricted() {
        final AndroidAdSettings nativeSettings = CoreContext.getInstance().getService(AndroidAdSettings.class);
        if (nativeSettings == null) {
            ZLog.error("Ads", "`isCoppaRestricted` was called before C++ plugin initialization.");
            // Assume restricted while settings are unavailable.
            return true;
        }
        return nativeSettings.nativeIsCoppaRestricted();
    }

    public String getAdvertisingId() {
        return m_advertisingId.get();
    }

    /**
     * Runs getTargetParameters as a FutureTask on the game thread and blocks the caller for up to
     * 3 seconds; without a ThreadManager the task never runs, so the wait times out, and a
     * timeout, interruption or error in the task all give an empty map.
     */
    public Map<String, String> getTargetParametersOnGlThread() {
        final FutureTask<Map<String, String>> task = new FutureTask<Map<String, String>>(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                return ZAdContext.this.getTargetParameters();
            }
        });

        final ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
        if (threadManager != null) {
            threadManager.runOnGameThread(task);
        }

        try {
            return task.get(s_maxTargetParametersTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Calls the native settings directly on the calling thread.
     */
    public Map<String, String> getTargetParameters() {
        final AndroidAdSettings nativeSettings = CoreContext.getInstance().getService(AndroidAdSettings.class);
        if (nativeSettings == null) {
            ZLog.error("Ads", "`getTargetParameters` was called before C++ plugin initialization.");
            return new HashMap<>();
        }
        return nativeSettings.nativeGetTargetParameters();
    }

    /**
     * Depth first: children go before their directory, since only an empty directory can be
     * deleted; null or a missing path gives false.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return false;
        if (fileOrDirectory.isDirectory()) {
            boolean success = true;
            for (final File child : fileOrDirectory.listFiles()) {
                // After the first failed child, the && short-circuits and no further children are
                // tried, so the directory is left in place and false is returned.
                success = success && deleteRecursive(child);
            }
            return success && fileOrDirectory.delete();
        }
        return fileOrDirectory.delete();
    }

    public void runOnAdThread(Runnable runnable) {
        // Zero delay: runs as soon as one of the two pool threads is free.
        m_adThreadScheduler.schedule(runnable, 0, TimeUnit.SECONDS);
    }

    public ScheduledExecutorService getAdThreadScheduler() {
        return m_adThreadScheduler;
    }

    public boolean isDebug() {
        // Fixed false, so SupersonicInitializer's debug logging branch does not run with this
        // context.
        return false;
    }
}
