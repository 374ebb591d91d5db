// Stand-in for the game's native engine: Robolectric shadows that take the place of every
// `native` method of the Java side, recording each call in Engine and answering from its settings.
package com.zf3.engine;

import com.android.billingclient.api.SkuDetails;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.ixvotix.supersonic.interstitial.SupersonicInterstitial;
import com.ixvotix.supersonic.interstitial.SupersonicInterstitialProvider;
import com.ixvotix.supersonic.interstitial.SupersonicVideo;
import com.ixvotix.supersonic.interstitial.SupersonicVideoProvider;
import com.zf3.billing.google.AndroidIapManager;
import com.zf3.core.GameActivity;
import com.zf3.core.ZLog;
import com.zf3.crashes.appcenter.AppCenterProxy;
import com.zf3.input.AndroidInputManager;
import com.zf3.input.AndroidKeyboardInputSession;
import com.zf3.memory.LowMemoryListener;
import com.zf3.network.HttpWorker;
import com.zf3.notifications.AndroidNotificationManager;
import com.zf3.preferences.AndroidPreferences;
import com.zf3.sound.AndroidSoundChannel;
import com.zf3.threads.AndroidThreadManager;

import java.util.Arrays;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class EngineShadows {
    private EngineShadows() { }

    @Implements(GameActivity.class)
    public static class GameActivityShadow extends ShadowActivity {
        @Implementation protected void nativeOnCreate() { Engine.record(GameActivity.class, "nativeOnCreate"); Engine.start(); }
        @Implementation protected void nativeOnDestroy() { Engine.record(GameActivity.class, "nativeOnDestroy"); Engine.stop(); }
        @Implementation protected void nativeOnSurfaceCreated() { Engine.record(GameActivity.class, "nativeOnSurfaceCreated"); }
        @Implementation protected void nativeOnSurfaceChanged(int width, int height) { Engine.record(GameActivity.class, "nativeOnSurfaceChanged", width, height); }
        /**
         * The body is empty, so no frame is drawn and nothing is recorded, whereas on a phone the
         * native side draws each frame here.
         */
        @Implementation protected void nativeOnDrawFrame() { }
    }

    @Implements(ZLog.class)
    public static class ZLogShadow {
        @Implementation protected static void logVerbose(String tag, String message) { Engine.log("V", tag, message); }
        @Implementation protected static void logDebug(String tag, String message) { Engine.log("D", tag, message); }
        @Implementation protected static void logInfo(String tag, String message) { Engine.log("I", tag, message); }
        @Implementation protected static void logWarning(String tag, String message) { Engine.log("W", tag, message); }
        @Implementation protected static void logError(String tag, String message) { Engine.log("E", tag, message); }
    }

    @Implements(AndroidThreadManager.class)
    public static class AndroidThreadManagerShadow {
        @Implementation protected void fetchAndRunQueuedUIOperations(long handle) { Engine.record(AndroidThreadManager.class, "fetchAndRunQueuedUIOperations", handle); }
    }

    @Implements(AndroidInputManager.class)
    public static class AndroidInputManagerShadow {
        @Implementation protected void onBackPressed(long handle) { Engine.record(AndroidInputManager.class, "onBackPressed", handle); }
        @Implementation protected void onBackReleased(long handle) { Engine.record(AndroidInputManager.class, "onBackReleased", handle); }
        @Implementation protected void onTouchDown(long handle, int id, float x, float y) { Engine.record(AndroidInputManager.class, "onTouchDown", handle, id, x, y); }
        @Implementation protected void onTouchMove(long handle, int id, float x, float y) { Engine.record(AndroidInputManager.class, "onTouchMove", handle, id, x, y); }
        @Implementation protected void onTouchUp(long handle, int id, float x, float y) { Engine.record(AndroidInputManager.class, "onTouchUp", handle, id, x, y); }
        @Implementation protected void onTouchCancel(long handle, int id, float x, float y) { Engine.record(AndroidInputManager.class, "onTouchCancel", handle, id, x, y); }
    }

    @Implements(AndroidKeyboardInputSession.class)
    public static class AndroidKeyboardInputSessionShadow {
        @Implementation protected boolean shouldChangeText(long handle, String newText) {
            Engine.record(AndroidKeyboardInputSession.class, "shouldChangeText", handle, newText);
            return Engine.acceptText;
        }
        @Implementation protected void inputCompleted(long handle) { Engine.record(AndroidKeyboardInputSession.class, "inputCompleted", handle); }
        @Implementation protected void textChanged(long handle, String newText) { Engine.record(AndroidKeyboardInputSession.class, "textChanged", handle, newText); }
        @Implementation protected void cursorPositionChanged(long handle, int position) { Engine.record(AndroidKeyboardInputSession.class, "cursorPositionChanged", handle, position); }
        @Implementation protected void dropFocus(long handle) { Engine.record(AndroidKeyboardInputSession.class, "dropFocus", handle); }
    }

    @Implements(LowMemoryListener.class)
    public static class LowMemoryListenerShadow {
        @Implementation protected void onMemoryWarning(long handle, int level) { Engine.record(LowMemoryListener.class, "onMemoryWarning", handle, level); }
    }

    @Implements(HttpWorker.class)
    public static class HttpWorkerShadow {
        /**
         * Records the first length bytes as a String decoded with the platform's default charset,
         * where the native side takes the raw bytes, so chunks that are not text are not kept
         * exactly.
         */
        @Implementation protected static void onChunk(long handle, byte[] data, int length) { Engine.record(HttpWorker.class, "onChunk", handle, new String(Arrays.copyOf(data, length)), length); }
    }

    @Implements(AndroidNotificationManager.class)
    public static class AndroidNotificationManagerShadow {
        @Implementation protected void onInstanceIdTokenRetrieved(long handle, String token) { Engine.record(AndroidNotificationManager.class, "onInstanceIdTokenRetrieved", handle, token); }
        @Implementation protected void onInstanceIdTokenReceived(long handle) { Engine.record(AndroidNotificationManager.class, "onInstanceIdTokenReceived", handle); }
        @Implementation protected void onHasBeenWokenByNotification(long handle) { Engine.record(AndroidNotificationManager.class, "onHasBeenWokenByNotification", handle); }
    }

    @Implements(AndroidPreferences.class)
    public static class AndroidPreferencesShadow {
        @Implementation protected static void onInt(long visitor, String key, int value) { Engine.record(AndroidPreferences.class, "onInt", visitor, key, value); }
        @Implementation protected static void onString(long visitor, String key, String value) { Engine.record(AndroidPreferences.class, "onString", visitor, key, value); }
        @Implementation protected static void onBool(long visitor, String key, boolean value) { Engine.record(AndroidPreferences.class, "onBool", visitor, key, value); }
        @Implementation protected static void onFloat(long visitor, String key, float value) { Engine.record(AndroidPreferences.class, "onFloat", visitor, key, value); }
        @Implementation protected static void onLong(long visitor, String key, long value) { Engine.record(AndroidPreferences.class, "onLong", visitor, key, value); }
        @Implementation protected static void onDouble(long visitor, String key, double value) { Engine.record(AndroidPreferences.class, "onDouble", visitor, key, value); }
    }

    @Implements(AndroidSoundChannel.class)
    public static class AndroidSoundChannelShadow {
        @Implementation protected void onFinished(long handle) { Engine.record(AndroidSoundChannel.class, "onFinished", handle); }
    }

    @Implements(AndroidIapManager.class)
    public static class AndroidIapManagerShadow {
        @Implementation protected void onSkuDetailsReceived(long instance, SkuDetails skuDetails) { Engine.record(AndroidIapManager.class, "onSkuDetailsReceived", instance, skuDetails); }
        @Implementation protected void onSetupFinished(long instance, boolean isBillingSupported) { Engine.record(AndroidIapManager.class, "onSetupFinished", instance, isBillingSupported); }
        @Implementation protected void onPurchaseRestored(long instance, String sku, String purchaseToken, String purchaseInfo) { Engine.record(AndroidIapManager.class, "onPurchaseRestored", instance, sku, purchaseToken, purchaseInfo); }
        @Implementation protected void onPurchaseSucceeded(long instance, String productId, String purchaseToken, String purchaseInfo) { Engine.record(AndroidIapManager.class, "onPurchaseSucceeded", instance, productId, purchaseToken, purchaseInfo); }
        @Implementation protected void onPurchaseCanceled(long instance, String productId) { Engine.record(AndroidIapManager.class, "onPurchaseCanceled", instance, productId); }
        @Implementation protected void onPurchaseFailed(long instance, String productId, String message) { Engine.record(AndroidIapManager.class, "onPurchaseFailed", instance, productId, message); }
        @Implementation protected void onConsumeFailed(long instance, String productId, String message) { Engine.record(AndroidIapManager.class, "onConsumeFailed", instance, productId, message); }
        @Implementation protected void onConsumeSucceeded(long instance, String productId) { Engine.record(AndroidIapManager.class, "onConsumeSucceeded", instance, productId); }
        @Implementation protected void onRestorePurchasesSucceeded(long instance) { Engine.record(AndroidIapManager.class, "onRestorePurchasesSucceeded", instance); }
        @Implementation protected void onRestorePurchasesFailed(long instance, String message) { Engine.record(AndroidIapManager.class, "onRestorePurchasesFailed", instance, message); }
        @Implementation protected void onRequestProductsSucceeded(long instance) { Engine.record(AndroidIapManager.class, "onRequestProductsSucceeded", instance); }
        @Implementation protected void onRequestProductsFailed(long instance, String message) { Engine.record(AndroidIapManager.class, "onRequestProductsFailed", instance, message); }
    }

    @Implements(AppCenterProxy.class)
    public static class AppCenterProxyShadow {
        @Implementation protected String getLogMessages() { return Engine.logText(); }
    }

    @Implements(AndroidAdSettings.class)
    public static class AndroidAdSettingsShadow {
        @Implementation protected boolean nativeIsConsentGiven() { Engine.record(AndroidAdSettings.class, "nativeIsConsentGiven"); return Engine.consentGiven; }
        @Implementation protected boolean nativeIsLocationAllowed() { Engine.record(AndroidAdSettings.class, "nativeIsLocationAllowed"); return Engine.locationAllowed; }
        @Implementation protected boolean nativeIsCoppaRestricted() { Engine.record(AndroidAdSettings.class, "nativeIsCoppaRestricted"); return Engine.coppaRestricted; }
        @Implementation protected HashMap<String, String> nativeGetTargetParameters() {
            Engine.record(AndroidAdSettings.class, "nativeGetTargetParameters");
            return new HashMap<String, String>(Engine.targetParameters);
        }
    }

    @Implements(AndroidAbstractInterstitialAdSource.class)
    public static class AndroidAbstractInterstitialAdSourceShadow {
        @Implementation protected void onWillBeShownNative(long delegate) { Engine.record(AndroidAbstractInterstitialAdSource.class, "onWillBeShownNative", delegate); }
        @Implementation protected void onWasPressedNative(long delegate) { Engine.record(AndroidAbstractInterstitialAdSource.class, "onWasPressedNative", delegate); }
        @Implementation protected void onWasClosedNative(long delegate, boolean fullyWatched) { Engine.record(AndroidAbstractInterstitialAdSource.class, "onWasClosedNative", delegate, fullyWatched); }
        @Implementation protected void onErrorNative(long delegate) { Engine.record(AndroidAbstractInterstitialAdSource.class, "onErrorNative", delegate); }
    }

    @Implements(SupersonicInterstitial.class)
    public static class SupersonicInterstitialShadow {
        @Implementation protected void notifyInterstitialWillBeShown() { Engine.record(SupersonicInterstitial.class, "notifyInterstitialWillBeShown"); }
        @Implementation protected void notifyInterstitialWasPressed() { Engine.record(SupersonicInterstitial.class, "notifyInterstitialWasPressed"); }
        @Implementation protected void notifyInterstitialError() { Engine.record(SupersonicInterstitial.class, "notifyInterstitialError"); }
        @Implementation protected void notifyInterstitialWasClosed(boolean justFinished) { Engine.record(SupersonicInterstitial.class, "notifyInterstitialWasClosed", justFinished); }
    }

    @Implements(SupersonicVideo.class)
    public static class SupersonicVideoShadow {
        @Implementation protected void notifyInterstitialWillBeShown() { Engine.record(SupersonicVideo.class, "notifyInterstitialWillBeShown"); }
        @Implementation protected void notifyInterstitialWasPressed() { Engine.record(SupersonicVideo.class, "notifyInterstitialWasPressed"); }
        @Implementation protected void notifyInterstitialError() { Engine.record(SupersonicVideo.class, "notifyInterstitialError"); }
        @Implementation protected void notifyInterstitialWasClosed(boolean justFinished) { Engine.record(SupersonicVideo.class, "notifyInterstitialWasClosed", justFinished); }
    }

    @Implements(SupersonicInterstitialProvider.class)
    public static class SupersonicInterstitialProviderShadow {
        @Implementation protected void notifyInterstitialRequestSucceeded(SupersonicInterstitial interstitial) { Engine.record(SupersonicInterstitialProvider.class, "notifyInterstitialRequestSucceeded", interstitial); }
        @Implementation protected void notifyInterstitialRequestFailed() { Engine.record(SupersonicInterstitialProvider.class, "notifyInterstitialRequestFailed"); }
    }

    @Implements(SupersonicVideoProvider.class)
    public static class SupersonicVideoProviderShadow {
        @Implementation protected void notifyInterstitialRequestSucceeded(SupersonicVideo video) { Engine.record(SupersonicVideoProvider.class, "notifyInterstitialRequestSucceeded", video); }
        @Implementation protected void notifyInterstitialRequestFailed() { Engine.record(SupersonicVideoProvider.class, "notifyInterstitialRequestFailed"); }
    }
}
