/*
 * Drives SupersonicInterstitialProvider and SupersonicVideoProvider inside ZAdContext and counts
 * the request, show and failure notifications they send to the engine. A request made before
 * IronSource.init fails. Requests made after init succeed and hand back an ad whose show() returns
 * true. Requests that are cancelled, or left pending while the ad scheduler runs its due tasks,
 * add failures. The counts are cumulative within each test, so every assertion includes the events
 * from earlier steps.
 */
package com.ixvotix.supersonic.interstitial;

import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.ZAdContextTest;
import com.zf3.HostTest;
import com.zf3.core.CoreContext;
import com.zf3.engine.Engine;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SupersonicProvidersTest extends HostTest {
    /**
     * The ZAdContext service registered by initialize(); its scheduler is what runDueIn advances
     * and what stopAds shuts down.
     */
    private ZAdContext ads;

    @Before
    public void startAds() {
        ZAdContext.initialize();
        ads = CoreContext.getInstance().getService(ZAdContext.class);
    }

    @After
    public void stopAds() {
        // Destroying the activity here, before HostTest.stopGame, is allowed because stopGame
        // skips an activity that is already destroyed.
        controller.pause().stop().destroy();
        ads.getAdThreadScheduler().shutdownNow();
        IronSource.reset();
    }

    private static int count(String method) {
        return Engine.calls(method).size();
    }

    private static Object firstArg(String method, int call) {
        return Engine.calls(method).get(call).args.get(0);
    }

    /**
     * Runs the main looper first, so work it posts to the GL thread is already queued when settle
     * waits for that queue.
     */
    private static void settleAll() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        settle();
    }

    @Test
    public void interstitialRequestsAndShowsReachTheEngine() throws Exception {
        SupersonicInterstitialProvider provider = SupersonicInterstitialProvider.create();
        provider.request();
        settleAll();
        // Without IronSource.init, the request reports a failure.
        assertEquals(1, count("notifyInterstitialRequestFailed"));

        IronSource.init(activity, "key", IronSource.AD_UNIT.INTERSTITIAL);
        provider.request();
        ShadowLooper.idleMainLooper();
        provider.request();
        settle();
        // The two requests above both succeed: one is given a main-looper turn before the next
        // request, and the other is only settled.
        assertEquals(2, count("notifyInterstitialRequestSucceeded"));
        assertTrue(((SupersonicInterstitial) firstArg("notifyInterstitialRequestSucceeded", 0)).show());
        assertTrue(((SupersonicInterstitial) firstArg("notifyInterstitialRequestSucceeded", 1)).show());
        shadowOf(Looper.getMainLooper()).runOneTask();
        IronSource.getInterstitialListener().onInterstitialAdClicked();
        settleAll();
        assertTrue(count("notifyInterstitialWillBeShown") > 0);
        assertEquals(1, count("notifyInterstitialWasPressed"));
        // The expected counts show that of the two shows, one ends in an error and one is closed
        // with true, and the click is reported once.
        assertEquals(1, count("notifyInterstitialError"));
        assertEquals(1, count("notifyInterstitialWasClosed"));
        assertEquals(true, firstArg("notifyInterstitialWasClosed", 0));

        provider.request();
        // Together with the cancel below, these two requests add two failures and no success, so
        // the counts become 3 and 2.
        ZAdContextTest.runDueIn(ads, 12);
        provider.request();
        provider.cancel();
        settleAll();
        assertEquals(3, count("notifyInterstitialRequestFailed"));
        assertEquals(2, count("notifyInterstitialRequestSucceeded"));
    }

    @Test
    public void videoRequestWaitsForAvailabilityAndShows() throws Exception {
        SupersonicVideoProvider provider = SupersonicVideoProvider.create();
        provider.request();
        ShadowLooper.idleMainLooper();
        // Initialising the SDK after the request is made lets the pending request succeed, as the
        // first successful notification shows.
        IronSource.init(activity, "key", IronSource.AD_UNIT.REWARDED_VIDEO);
        settleAll();
        assertTrue(((SupersonicVideo) firstArg("notifyInterstitialRequestSucceeded", 0)).show());
        settleAll();
        assertEquals(1, count("notifyInterstitialWillBeShown"));
        assertEquals(true, firstArg("notifyInterstitialWasClosed", 0));

        // With the SDK reset, both requests below fail, taking the failure count to 2.
        IronSource.reset();
        provider.request();
        ShadowLooper.idleMainLooper();
        ZAdContextTest.runDueIn(ads, 12);
        provider.request();
        provider.cancel();
        ShadowLooper.idleMainLooper();
        ZAdContextTest.runDueIn(ads, 12);
        settle();
        assertEquals(2, count("notifyInterstitialRequestFailed"));
        // The log shows that a failure response arrived while the provider had no request waiting.
        assertTrue(Engine.logText().contains("Received failed response from Supersonic, but wasn't waiting for it."));
    }
}
