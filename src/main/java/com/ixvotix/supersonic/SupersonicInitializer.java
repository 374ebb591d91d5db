/*
 * Starts the IronSource SDK at most once, after an activity, the ad context and a user id exist;
 * the id is the one from setUserId, or else the advertising id. initialize makes the single
 * instance, which subscribes to the ad bus for advertising id and GDPR events and to the core bus
 * for activity pause, resume and destroy. Each trigger calls tryToInitSuperSonic, which on the
 * first call with all inputs present sets a flag and posts the SDK setup to the UI thread. Consent
 * starts false and takes the native value on each GDPR event; the stored segment is applied just
 * before init.
 */
package com.ixvotix.supersonic;

import android.app.Activity;
import android.util.JsonReader;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.CoreContext;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.preferences.AndroidPreferences;

import java.io.IOException;
import java.io.StringReader;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SupersonicInitializer {
    private static final String TAG = "SupersonicInitializer";
    /**
     * Preferences key whose JSON object setupSegmentDefinition reads.
     */
    private static final String SegmentDefinitionKey = "ironsource::segment_definition";

    /**
     * Set once, by the first successful initialize(). setUserId before that is only logged.
     */
    private static SupersonicInitializer s_instance;

    // ----- Fields -----
    private String m_userId;

    /**
     * Set before the UI work is posted, inside the synchronized tryToInitSuperSonic, so later
     * triggers do nothing; a user id set after this never reaches the SDK.
     */
    private boolean m_initializationStarted = false;

    private SupersonicInitializer(final ZAdContext adContext) {
        ZLog.info(TAG, "Initializing Supersonic SDK...");

        final Activity activity = CoreContext.getInstance().getActivity();
        if (activity == null) {
            ZLog.error(TAG, "SupersonicInitializer: activity is not set.");
            return;
        }

        // Consent stays false until a GDPR change event supplies the native value.
        IronSource.setConsent(false);

        // Enabling Supersonic debug logs.
        if (adContext.isDebug()) {
            IronSource.setLogListener(new LogListener() {
                @Override
                public void onLog(IronSourceLogger.IronSourceTag logType, String message, int messageLevel) {
                    ZLog.debug("Supersonic_" + logType.toString(), message);
                }
            });

            IronSource.setAdaptersDebug(true);
            IntegrationHelper.validateIntegration(activity);
        }

        // Subscribes before the first attempt so that an advertising id arriving later still
        // triggers tryToInitSuperSonic; a null id now means waiting for that event or for
        // setUserId.
        adContext.getAdEventBus().register(this);

        if (adContext.getAdvertisingId() != null) {
            tryToInitSuperSonic();
        }

        // Core bus for activity lifecycle events; only this registration is undone on destroy.
        CoreContext.getInstance().getEventBus().register(this);
    }

    /**
     * Synchronized, so two threads cannot both create an instance; once one exists, later calls
     * only warn.
     */
    public static synchronized void initialize() {
        if (s_instance != null) {
            ZLog.warning(TAG, "Supersonic SDK is already initialized.");
            return;
        }

        final ZAdContext adContext = CoreContext.getInstance().getService(ZAdContext.class);
        if (adContext == null) {
            ZLog.warning(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        // Without an activity the instance would subscribe to nothing, so none is kept and a later
        // call can initialize.
        if (CoreContext.getInstance().getActivity() == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }

        s_instance = new SupersonicInitializer(adContext);
    }

    /**
     * The id is kept even if init cannot run yet, and it replaces the advertising id only while
     * init has not started.
     */
    public static synchronized void setUserId(final String userId) {
        if (s_instance == null) {
            ZLog.warning(TAG, "Supersonic user id can't be set before the SDK is initialized.");
            return;
        }
        s_instance.m_userId = userId;
        s_instance.tryToInitSuperSonic();
    }

    /**
     * MAIN delivers on the Android main thread, whichever thread posted the update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertisingIdUpdated(final AdvertisingId.Updated event) {
        tryToInitSuperSonic();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGdprConsentStatusChanged(final GdprConsentStatusChanged event) {
        final AndroidAdSettings nativeSettings = CoreContext.getInstance().getService(AndroidAdSettings.class);
        if (nativeSettings == null) {
            ZLog.error(TAG, "Couldn't set GDPR consent status: missing AndroidAdSettings.");
            return;
        }
        IronSource.setConsent(nativeSettings.nativeIsConsentGiven());
    }

    /**
     * Default thread mode runs on the thread that posted the event; the activity is read again
     * each time and skipped when null.
     */
    @Subscribe
    public void onMainActivityPaused(final GameActivityOnPauseCalled event) {
        final Activity activity = CoreContext.getInstance().getActivity();
        if (activity != null) {
            IronSource.onPause(activity);
        }
    }

    @Subscribe
    public void onMainActivityResumed(final GameActivityOnResumeCalled event) {
        final Activity activity = CoreContext.getInstance().getActivity();
        if (activity != null) {
            IronSource.onResume(activity);
        }
    }

    /**
     * The ad bus subscription and s_instance remain, so GDPR updates still reach IronSource and
     * initialize still reports that the SDK is initialized.
     */
    @Subscribe
    public void onMainActivityDestroyed(final GameActivityOnDestroyCalled event) {
        CoreContext.getInstance().getEventBus().unregister(this);
    }

    /**
     * Reads one JSON object, e.g. {"age":30,"gender":1,"custom":{"lvl":"7"}} sets age 30, gender
     * female and custom lvl=7; unknown keys are skipped. With no stored key, setSegment is not
     * called.
     */
    private static void setupSegmentDefinition() {
        final AndroidPreferences preferences = new AndroidPreferences();

        if (!preferences.hasKey(SegmentDefinitionKey)) {
            ZLog.debugMessage(TAG, "No segment definition found");
            return;
        }

        final String segmentDefinitionData = preferences.getString(SegmentDefinitionKey, "");
        final JsonReader segmentDefinitionReader = new JsonReader(new StringReader(segmentDefinitionData));
        final IronSourceSegment segmentDefinition = new IronSourceSegment();

        try {
            segmentDefinitionReader.beginObject();

            while (segmentDefinitionReader.hasNext()) {
                final String name = segmentDefinitionReader.nextName();
                if (name.equals("name")) {
                    final String value = segmentDefinitionReader.nextString();
                    ZLog.debugMessage(TAG, String.format("Segment definition setup: [name:%s]", value));
                    segmentDefinition.setSegmentName(value);
                } else if (name.equals("age")) {
                    final int value = segmentDefinitionReader.nextInt();
                    ZLog.debugMessage(TAG, String.format("Segment definition setup: [age:%d]", value));
                    segmentDefinition.setAge(value);
                } else if (name.equals("gender")) {
                    final int value = segmentDefinitionReader.nextInt();
                    ZLog.debugMessage(TAG, String.format("Segment definition setup: [gender:%d]", value));
                    // Any positive number gives female; 0 or a negative number gives male.
                    segmentDefinition.setGender(value > 0 ? "female" : "male");
                } else if (name.equals("paying")) {
                    final boolean value = segmentDefinitionReader.nextBoolean();
                    ZLog.debugMessage(TAG, String.format("Segment definition setup: [paying:%b]", value));
                    segmentDefinition.setIsPaying(value);
                } else if (name.equals("iaps")) {
                    final int value = segmentDefinitionReader.nextInt();
                    ZLog.debugMessage(TAG, String.format("Segment definition setup: [iaps:%d]", value));
                    segmentDefinition.setIAPTotal(value);
                } else if (name.equals("creation_date")) {
                    final long value = segmentDefinitionReader.nextLong();
                    ZLog.debugMessage(TAG, String.format("Segment definition setup: [creation_date:%d]", value));
                    // Seconds to milliseconds: 100 becomes 100000.
                    segmentDefinition.setUserCreationDate(value * 1000);
                } else if (name.equals("custom")) {
                    segmentDefinitionReader.beginObject();
                    while (segmentDefinitionReader.hasNext()) {
                        final String key = segmentDefinitionReader.nextName();
                        // Each custom value is read as a string; a boolean or nested value makes
                        // nextString throw and ends parsing.
                        final String value = segmentDefinitionReader.nextString();
                        ZLog.debugMessage(TAG, String.format("Segment definition setup: [%s:%s]", key, value));
                        segmentDefinition.setCustom(key, value);
                    }
                    segmentDefinitionReader.endObject();
                } else {
                    // skipValue also skips any nested array or object under an unknown key.
                    segmentDefinitionReader.skipValue();
                }
            }

            segmentDefinitionReader.endObject();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            // On a parse error or a field of another type, the fields read before the failure are
            // kept and the partial segment is still applied below.
            ZLog.errorMessage(TAG, String.format("Segment definition setup: JSON error(s) encountered: %s", e.getMessage()));
        }

        IronSource.setSegment(segmentDefinition);
    }

    /**
     * Checks run in order, and each early return leaves the flag unset, so a later event or
     * setUserId can retry.
     */
    private synchronized void tryToInitSuperSonic() {
        if (m_initializationStarted) return;

        final ZAdContext adContext = CoreContext.getInstance().getService(ZAdContext.class);
        if (adContext == null) {
            ZLog.warning(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        final Activity activity = CoreContext.getInstance().getActivity();
        if (activity == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }

        // An explicit user id takes precedence over the advertising id.
        final String userId = m_userId != null ? m_userId : adContext.getAdvertisingId();
        if (userId == null) {
            ZLog.warning(TAG, "Can't initialize Supersonic - aAdvertising id is empty!");
            return;
        }

        m_initializationStarted = true;

        // Posted to the UI thread, so init runs after this method returns, and the activity is
        // read again when it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // User id and segment are set before IronSource.init, so the SDK starts with both.
                IronSource.setUserId(userId);
                setupSegmentDefinition();
                IronSource.init(CoreContext.getInstance().getActivity(),
                        "YOUR_IRONSOURCE_APP_KEY",
                        IronSource.AD_UNIT.OFFERWALL,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.REWARDED_VIDEO
                );
            }
        });
    }
}
