/*
 * Runs the ad context under Robolectric on the inherited activity and controller, checking the
 * device facts it reports, its GL-thread timeout and its advertising-id updates. startAds
 * initializes the context, keeps its scheduler as a ScheduledThreadPoolExecutor and subscribes
 * this test to its ad event bus. onUpdated collects each posted update in a thread-safe list,
 * because posts may come from the ad thread. runDueIn and blockGlThread are public and static so
 * that other tests can drive scheduled ad tasks and occupy the game thread. stopAdThread shuts the
 * scheduler down after each test.
 */
package com.ixvotix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.zf3.HostTest;
import com.zf3.core.CoreContext;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.engine.Engine;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ZAdContextTest extends HostTest {
    private final List<AdvertisingId.Updated> updates = new CopyOnWriteArrayList<AdvertisingId.Updated>();
    private ZAdContext ads;
    private ScheduledThreadPoolExecutor adThread;

    /** Runs now the ad tasks due in about this many seconds, as if that time had passed. */
    public static void runDueIn(ZAdContext ads, long seconds) {
        // Cast because the queue and each task's remaining delay are only reachable on the
        // concrete executor.
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) ads.getAdThreadScheduler();
        for (Runnable task : pool.getQueue()) {
            long left = ((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.MILLISECONDS);
            // A task runs if its delay falls in the two-second window ending at the given time.
            // With 15, delays over 13000 ms and up to 15000 ms are chosen. Running a task only
            // after remove succeeds keeps the pool from running it a second time.
            if (left > (seconds - 2) * 1000 && left <= seconds * 1000 && pool.remove(task)) task.run();
        }
    }

    private void startAds() {
        ZAdContext.initialize();
        ads = CoreContext.getInstance().getService(ZAdContext.class);
        adThread = (ScheduledThreadPoolExecutor) ads.getAdThreadScheduler();
        ads.getAdEventBus().register(this);
    }

    @Subscribe
    public void onUpdated(AdvertisingId.Updated update) {
        updates.add(update);
    }

    private void awaitAdTasks(long count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts the exact count, so an
        // extra completed task also fails.
        for (int i = 0; i < 500 && adThread.getCompletedTaskCount() < count; i++) Thread.sleep(10);
        assertEquals(count, adThread.getCompletedTaskCount());
    }

    public static CountDownLatch blockGlThread() {
        CountDownLatch busy = new CountDownLatch(1);
        Engine.threadManager.runOnGameThread(() -> {
            try {
                // The game thread stays blocked until the latch is released or ten seconds pass.
                busy.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The GL thread goes on.
            }
        });
        return busy;
    }

    @After
    public void stopAdThread() {
        if (ads != null) ads.getAdThreadScheduler().shutdownNow();
    }

    @Test
    public void answersFromTheDeviceAndTheEngine() throws Exception {
        File stale = new File(activity.getFilesDir(), "ads_cache/old.bin");
        // The stale file is created before startAds so the test can check that starting the ads
        // removes it.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        startAds();
        assertFalse(stale.exists());
        assertFalse(ads.isTablet());
        assertEquals(320, ads.getScreenWidthInDip());
        assertTrue(ads.hasInternetConnection());
        assertEquals("1.0", ads.getAppVersion());
        assertEquals(ZAdContext.Orientation.Both, ads.getPreferredDeviceOrientation());
        // Before any AndroidAdSettings exists, the context is expected to report itself
        // COPPA-restricted.
        assertTrue(ads.isCoppaRestricted());

        new AndroidAdSettings();
        Engine.targetParameters.put("level", "7");
        assertFalse(ads.isCoppaRestricted());
        assertEquals(Engine.targetParameters, ads.getTargetParametersOnGlThread());
        assertNull(ads.getCurrentGeoLocation());
        // No native location query is expected while the location permission is missing.
        assertTrue(Engine.calls("nativeIsLocationAllowed").isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        Engine.locationAllowed = true;
        assertTrue(ads.isLocationAllowed());

        CountDownLatch ran = new CountDownLatch(1);
        ads.runOnAdThread(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void tabletNeedsSixHundredPixelsAndALargeDiagonal() {
        startAds();
        RuntimeEnvironment.setQualifiers("w599dp-h2000dp-mdpi");
        assertFalse(ads.isTablet());
        // Width alone is not enough: 600 by 800 dp is still expected to be a phone, and only 600
        // by 1024 dp counts as a tablet.
        RuntimeEnvironment.setQualifiers("w600dp-h800dp-mdpi");
        assertFalse(ads.isTablet());
        RuntimeEnvironment.setQualifiers("w600dp-h1024dp-mdpi");
        assertTrue(ads.isTablet());
    }

    @Test
    public void onlyFixedOrientationsArePreferred() throws Exception {
        startAds();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        List<ZAdContext.Orientation> preferred = new ArrayList<ZAdContext.Orientation>();
        for (int setting : new int[] {SCREEN_ORIENTATION_SENSOR_LANDSCAPE, SCREEN_ORIENTATION_REVERSE_PORTRAIT, SCREEN_ORIENTATION_FULL_SENSOR}) {
            info.screenOrientation = setting;
            shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
            // Sensor landscape is expected to map to Landscape, reverse portrait to Portrait, and
            // full sensor to Both.
            preferred.add(ads.getPreferredDeviceOrientation());
        }
        assertEquals(Arrays.asList(ZAdContext.Orientation.Landscape, ZAdContext.Orientation.Portrait, ZAdContext.Orientation.Both), preferred);
    }

    @Test
    public void targetParametersAreEmptyAfterThreeBusySeconds() throws Exception {
        startAds();
        new AndroidAdSettings();
        Engine.targetParameters.put("level", "7");
        CountDownLatch busy = blockGlThread();
        long start = System.nanoTime();
        try {
            // The latch is released in finally, so the game thread is freed even if the assertion
            // fails.
            assertTrue(ads.getTargetParametersOnGlThread().isEmpty());
        } finally {
            busy.countDown();
        }
        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // The call is expected to give up with an empty map after about three seconds. The 100 ms
        // margin allows for timing spread, and the upper bound rules out waiting for the latch's
        // ten-second limit.
        assertTrue(String.valueOf(waited), waited >= 2900 && waited < 5000);
    }

    @Test
    public void googleIdIsPostedOncePerChangeAndRefreshedOnResume() throws Exception {
        SharedPreferences google = activity.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        startAds();
        awaitAdTasks(1);
        String id = google.getString("id", null);
        assertEquals(1, updates.size());
        assertEquals(id, updates.get(0).newAdvertisingId);
        assertFalse(updates.get(0).isAdTrackingLimited);

        controller.pause().resume();
        awaitAdTasks(2);
        // The resume runs a second ad task, but the unchanged id and flag post no new update.
        assertEquals(1, updates.size());
        google.edit().putBoolean("limit_ad_tracking", true).commit();
        controller.pause().resume();
        awaitAdTasks(3);
        assertEquals(2, updates.size());
        assertEquals(id, updates.get(1).newAdvertisingId);
        assertTrue(updates.get(1).isAdTrackingLimited);

        controller.pause().stop().destroy();
        long tasks = adThread.getTaskCount();
        CoreContext.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
        // Once the activity is destroyed, a resume event must not schedule any ad task.
        assertEquals(tasks, adThread.getTaskCount());
    }
}
