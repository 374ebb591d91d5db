// Stand-in for the IronSource mediation SDK: one placeholder interstitial and rewarded video, no ad network; callbacks on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.List;

public final class IronSource {
    public enum AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO }

    private static volatile List<AD_UNIT> initializedUnits = null;
    private static volatile boolean interstitialReady = false;
    private static volatile boolean rewardedVideoAvailable = false;
    private static volatile InterstitialListener interstitialListener;
    private static volatile RewardedVideoListener rewardedVideoListener;
    private static volatile LogListener logListener;

    // What the app told the SDK, readable by tests.
    private static volatile boolean consent = false;
    private static volatile String userId;
    private static volatile IronSourceSegment segment;
    private static volatile boolean paused = false;

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        // Called with no ad units, this stub initializes none, unlike the IronSource SDK, which
        // then initializes them all.
        initializedUnits = Arrays.asList(adUnits);
        log("init " + initializedUnits + " for user " + userId);
        if (initializedUnits.contains(AD_UNIT.REWARDED_VIDEO)) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Rewarded video turns available right after init with no ad fetched, while
                    // the real SDK reports availability only once a network has an ad.
                    rewardedVideoAvailable = true;
                    RewardedVideoListener listener = rewardedVideoListener;
                    if (listener != null) listener.onRewardedVideoAvailabilityChanged(true);
                }
            });
        }
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setUserId(String userId) {
        IronSource.userId = userId;
    }

    public static void setSegment(IronSourceSegment segment) {
        IronSource.segment = segment;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setAdaptersDebug(boolean enabled) {
        // No mediation adapters in this stand-in, so there is nothing to debug.
    }

    public static void onResume(Activity activity) {
        paused = false;
    }

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        final boolean initialized = isInitialized(AD_UNIT.INTERSTITIAL);
        log("loadInterstitial");
        onMain(new Runnable() {
            @Override
            public void run() {
                // Every load after interstitial init succeeds at once here, while the real SDK
                // requests an ad and may fail.
                if (initialized) interstitialReady = true;
                InterstitialListener listener = interstitialListener;
                if (listener == null) return;
                if (initialized) {
                    listener.onInterstitialAdReady();
                } else {
                    listener.onInterstitialAdLoadFailed(new IronSourceError(508, "Interstitial was not initialized."));
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        showInterstitial(null);
    }

    public static void showInterstitial(String placementName) {
        log("showInterstitial " + placementName);
        onMain(new Runnable() {
            @Override
            public void run() {
                // The ready interstitial is used up when it opens.
                final boolean ready = interstitialReady;
                interstitialReady = false;
                InterstitialListener listener = interstitialListener;
                if (listener == null) return;
                if (!ready) {
                    listener.onInterstitialAdShowFailed(new IronSourceError(509, "No interstitial is ready to show."));
                    return;
                }
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
                listener.onInterstitialAdClosed();
            }
        });
    }

    public static void setRewardedVideoListener(final RewardedVideoListener listener) {
        rewardedVideoListener = listener;
        // A listener set after the video became available is told so as well.
        if (listener != null && rewardedVideoAvailable) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoAvailabilityChanged(rewardedVideoAvailable);
                }
            });
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        showRewardedVideo(null);
    }

    public static void showRewardedVideo(String placementName) {
        log("showRewardedVideo " + placementName);
        onMain(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener listener = rewardedVideoListener;
                if (listener == null) return;
                if (!rewardedVideoAvailable) {
                    listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No rewarded video is available."));
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdStarted();
                listener.onRewardedVideoAdEnded();
                // The Placement given here is empty, whereas the SDK's carries the reward name and
                // amount.
                listener.onRewardedVideoAdRewarded(new Placement());
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public static boolean isInitialized(AD_UNIT adUnit) {
        List<AD_UNIT> units = initializedUnits;
        return units != null && units.contains(adUnit);
    }

    public static boolean getConsent() {
        return consent;
    }

    public static String getUserId() {
        return userId;
    }

    public static IronSourceSegment getSegment() {
        return segment;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static InterstitialListener getInterstitialListener() {
        return interstitialListener;
    }

    public static RewardedVideoListener getRewardedVideoListener() {
        return rewardedVideoListener;
    }

    /** For tests: back to not initialized, nothing ready and nothing told; the listeners stay as set. */
    public static void reset() {
        initializedUnits = null;
        interstitialReady = false;
        rewardedVideoAvailable = false;
        consent = false;
        userId = null;
        segment = null;
        paused = false;
    }

    private static void log(String message) {
        LogListener listener = logListener;
        if (listener != null) listener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
