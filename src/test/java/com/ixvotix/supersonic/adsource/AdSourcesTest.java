/*
 * Checks that the Supersonic interstitial and video ad sources cache and show through IronSource,
 * and that their callbacks reach the engine only through work queued on the GL thread. The test
 * holds the GL thread busy while it drives the interstitial, so none of its delegate calls may
 * appear until the thread is released. It then settles and compares the full ordered list of
 * AndroidAbstractInterstitialAdSource calls for both sources, along with the show messages the SDK
 * logged. Because dealloc clears the SDK listeners, the listeners captured when the test was built
 * are put back afterwards.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvotix.core.ZAdContextTest;
import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

public class AdSourcesTest extends HostTest {
    /**
     * Captured when the test instance is built, before any source replaces it, so restoreSdk can
     * hand the same listeners to the next test.
     */
    private final InterstitialListener interstitialListener = IronSource.getInterstitialListener();
    private final RewardedVideoListener videoListener = IronSource.getRewardedVideoListener();

    @After
    public void restoreSdk() {
        IronSource.reset();
        IronSource.setLogListener(null);
        IronSource.setInterstitialListener(interstitialListener);
        IronSource.setRewardedVideoListener(videoListener);
    }

    /**
     * Keeps only calls on AndroidAbstractInterstitialAdSource, each as its method name followed by
     * its argument list, e.g. "onWasClosedNative[41, true]".
     */
    private static List<String> sourceCalls() {
        List<String> calls = new ArrayList<String>();
        for (Engine.Call call : Engine.calls()) {
            if (call.className.equals("AndroidAbstractInterstitialAdSource")) calls.add(call.method + call.args);
        }
        return calls;
    }

    @Test
    public void sourcesReportToTheirDelegateOnTheGlThread() throws Exception {
        List<String> shows = new ArrayList<String>();
        IronSource.setLogListener((tag, message, level) -> { if (message.startsWith("show")) shows.add(message); });
        IronSource.init(activity, "key", IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        SupersonicInterstitialAdSource interstitial = new SupersonicInterstitialAdSource();
        interstitial.setDelegate(41);
        // An empty placement shows up in the log as "showInterstitial null", as the expected list
        // at the end requires.
        interstitial.setPlacement("");
        assertFalse(interstitial.isReady());
        interstitial.cache();
        ShadowLooper.idleMainLooper();
        assertTrue(interstitial.isReady());

        // While this latch is held, the GL thread cannot run queued work, so the empty list
        // checked below proves no delegate call was made directly on the main thread.
        CountDownLatch busy = ZAdContextTest.blockGlThread();
        interstitial.show();
        ShadowLooper.idleMainLooper();
        interstitial.onInterstitialAdClicked();
        interstitial.show();
        ShadowLooper.idleMainLooper();
        assertTrue(sourceCalls().isEmpty());
        busy.countDown();

        SupersonicVideoAdSource video = new SupersonicVideoAdSource();
        video.setDelegate(42);
        video.setPlacement("bonus");
        assertTrue(video.isReady());
        video.show();
        ShadowLooper.idleMainLooper();
        video.onRewardedVideoAdClicked(null);
        // The second video show runs after the SDK is reset, and the expected list ends that
        // source's calls with onErrorNative[42].
        IronSource.reset();
        video.show();
        ShadowLooper.idleMainLooper();
        // Waits for the GL-thread work queued since the latch was released, then runs the main
        // looper again.
        settle();
        // For each source, the order pairs the first show with will-be-shown and closed with true,
        // the click with pressed, and the second show with an error.
        assertEquals(Arrays.asList("onWillBeShownNative[41]", "onWasClosedNative[41, true]", "onWasPressedNative[41]", "onErrorNative[41]",
                "onWillBeShownNative[42]", "onWasClosedNative[42, true]", "onWasPressedNative[42]", "onErrorNative[42]"), sourceCalls());
        assertEquals(Arrays.asList("showInterstitial null", "showInterstitial null", "showRewardedVideo bonus", "showRewardedVideo bonus"), shows);
        // Deallocating both sources leaves IronSource with no interstitial or rewarded-video
        // listener.
        interstitial.dealloc();
        video.dealloc();
        assertNull(IronSource.getInterstitialListener());
        assertNull(IronSource.getRewardedVideoListener());
    }
}
