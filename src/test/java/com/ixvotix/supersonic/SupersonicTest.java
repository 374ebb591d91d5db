/*
 * Drives the IronSource initializer and the interstitial and video wrappers under Robolectric,
 * recording each callback in a list as "name result". The setup stores an empty advertising id
 * before the ad context starts. The teardown destroys the activity, stops the ad thread, clears
 * the initializer's static instance by reflection and resets IronSource, so no state carries over
 * between tests. Delayed work is run with ZAdContextTest.runDueIn, and main-looper callbacks with
 * ShadowLooper.idleMainLooper.
 */
package com.ixvotix.supersonic;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.ZAdContextTest;
import com.zf3.HostTest;
import com.zf3.core.CoreContext;
import com.zf3.engine.Engine;
import com.zf3.preferences.AndroidPreferences;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

public class SupersonicTest extends HostTest {
    private final List<String> events = new ArrayList<String>();
    private ZAdContext ads;

    /**
     * Clicks are not recorded. Failures and show errors are recorded by error code.
     */
    private class Probe implements SupersonicRequestListener, SupersonicShowListener {
        final String name;
        Probe(String name) { this.name = name; }
        public void onInterstitialRequestSucceeded() { events.add(name + " ok"); }
        public void onInterstitialRequestFailed(IronSourceError error) { events.add(name + " " + error.getErrorCode()); }
        public void onInterstitialStarted() { events.add(name + " started"); }
        public void onInterstitialError(IronSourceError error) { events.add(name + " " + error.getErrorCode()); }
        public void onInterstitialClicked() { }
        public void onInterstitialEnded() { events.add(name + " ended"); }
    }

    @Before
    public void startAdsWithoutGoogleId() {
        activity.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit().putString("id", "").commit();
        ZAdContext.initialize();
        ads = CoreContext.getInstance().getService(ZAdContext.class);
    }

    @After
    public void stopAds() throws Exception {
        controller.pause().stop().destroy();
        ads.getAdThreadScheduler().shutdownNow();
        Field instance = SupersonicInitializer.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IronSource.reset();
    }

    @Test
    public void initWaitsForAnIdAndSetsTheStoredSegment() {
        AndroidPreferences preferences = new AndroidPreferences();
        // The stored segment has a duplicate "age" key whose later value is a string; the test
        // still expects age 30 and ignores the nested "level" object.
        preferences.setString("ironsource::segment_definition", "{\"name\":\"whales\",\"level\":{\"x\":[1]},\"age\":30,"
                + "\"gender\":1,\"paying\":true,\"iaps\":4,\"creation_date\":1600000000,\"custom\":{\"club\":\"gold\"},\"age\":\"old\"}");
        preferences.commit();
        // A first initialize without an activity is expected to leave IronSource uninitialized;
        // the second call, with the activity set, does not initialize it either until the delayed
        // task runs.
        CoreContext.getInstance().setActivity(null);
        SupersonicInitializer.initialize();
        CoreContext.getInstance().setActivity(activity);
        SupersonicInitializer.initialize();
        assertFalse(IronSource.isInitialized(IronSource.AD_UNIT.INTERSTITIAL));

        // Runs the tasks due in 15 seconds, after which a 36-character id has been generated,
        // stored and passed to IronSource as the user id.
        ZAdContextTest.runDueIn(ads, 15);
        String stored = activity.getPreferences(Context.MODE_PRIVATE).getString("ZAD_PREFS_ADVERTISING_ID_KEY", null);
        assertEquals(36, stored.length());
        assertEquals(stored, ads.getAdvertisingId());
        assertEquals(stored, IronSource.getUserId());
        assertTrue(IronSource.isInitialized(IronSource.AD_UNIT.REWARDED_VIDEO));
        IronSourceSegment s = IronSource.getSegment();
        // The expectations show gender 1 mapping to "female", the paying count becoming a double,
        // and the creation date scaled by 1000 to milliseconds.
        assertEquals(Arrays.asList("whales", 30, "female", true, 4.0, 1600000000000L, Collections.singletonMap("club", "gold")),
                Arrays.asList(s.getSegmentName(), s.getAge(), s.getGender(), s.getIsPaying(), s.getIAPTotal(), s.getUserCreationDate(), s.getCustom()));

        controller.pause();
        assertTrue(IronSource.isPaused());
        controller.resume();
        assertFalse(IronSource.isPaused());
    }

    @Test
    public void userIdWinsAndConsentFollowsTheEngine() {
        AndroidAdSettings settings = new AndroidAdSettings();
        SupersonicInitializer.setUserId("too-early");
        SupersonicInitializer.initialize();
        // Only the id set after initialize is expected to reach IronSource once the delayed start
        // runs.
        SupersonicInitializer.setUserId("player-7");
        ZAdContextTest.runDueIn(ads, 15);
        assertEquals("player-7", IronSource.getUserId());
        assertTrue(IronSource.isInitialized(IronSource.AD_UNIT.INTERSTITIAL));
        assertNull(IronSource.getSegment());

        assertFalse(IronSource.getConsent());
        Engine.consentGiven = true;
        // IronSource consent is expected to follow Engine.consentGiven only when
        // notifyConsentStatusChanged is called.
        settings.notifyConsentStatusChanged();
        assertTrue(IronSource.getConsent());
        Engine.consentGiven = false;
        settings.notifyConsentStatusChanged();
        assertFalse(IronSource.getConsent());
        settings.cleanup();
        assertNull(CoreContext.getInstance().getService(AndroidAdSettings.class));
    }

    @Test
    public void eachRequestIsAnsweredOnceAndOneShowRunsAtATime() {
        IronSource.init(activity, "key", IronSource.AD_UNIT.INTERSTITIAL);
        SupersonicInterstitialWrapper wrapper = SupersonicInterstitialWrapper.getInstance();
        Probe a = new Probe("a");
        Probe b = new Probe("b");
        wrapper.requestInterstitial(a);
        ShadowLooper.idleMainLooper();
        ZAdContextTest.runDueIn(ads, 12);
        wrapper.showInterstitial(a);
        // b's show is expected to fail with its own error code, recorded before a's start, which
        // comes only when the main looper is idled.
        wrapper.showInterstitial(b);
        ShadowLooper.idleMainLooper();
        wrapper.requestInterstitial(b);
        ZAdContextTest.runDueIn(ads, 12);
        ShadowLooper.idleMainLooper();
        // b's later request, run after 12 seconds, is expected to fail with a different code from
        // its refused show.
        assertEquals(Arrays.asList("a ok", "b 510", "a started", "a ended", "b 509"), events);
    }

    @Test
    public void videoShowsFromItsRequestAndKeepsItsListenerWhenAvailabilityEnds() {
        final SupersonicVideoWrapper wrapper = SupersonicVideoWrapper.getInstance();
        Probe a = new Probe("a") {
            // This probe starts a show from inside its own request-success callback.
            @Override public void onInterstitialRequestSucceeded() { super.onInterstitialRequestSucceeded(); wrapper.showInterstitial(this); }
        };
        Probe b = new Probe("b");
        wrapper.requestInterstitial(a);
        IronSource.init(activity, "key", IronSource.AD_UNIT.REWARDED_VIDEO);
        ShadowLooper.idleMainLooper();
        wrapper.showInterstitial(a);
        // After the reset, b's show is refused, yet the close callback is still expected to reach
        // a's listener rather than b's.
        IronSource.reset();
        wrapper.showInterstitial(b);
        IronSource.getRewardedVideoListener().onRewardedVideoAdClosed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a ok", "a started", "a ended", "b 510", "a ended"), events);

        CoreContext.getInstance().setActivity(null);
        // Without an activity the video wrapper is expected to report that it is not ready.
        assertFalse(wrapper.isReady());
        CoreContext.getInstance().setActivity(activity);
    }
}
