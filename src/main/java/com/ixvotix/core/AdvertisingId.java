/*
 * Obtains the device advertising id and the limit-ad-tracking flag from Google's
 * AdvertisingIdClient through reflection, and falls back to a random id kept in the activity's
 * preferences when no Google id has arrived within 15 seconds. Lookups run on the ad thread
 * scheduler: one a second after construction and another on each activity resume, while a single
 * fallback task checks the cache once. Any change is announced as an Updated event on the ad event
 * bus. The cached values and the in-progress flag are shared between these tasks and guarded by
 * the instance lock. The instance registers with the core event bus on creation and unregisters
 * when the activity is destroyed.
 */
package com.ixvotix.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class AdvertisingId
{
    private static final String c_zadUniqueIdPreferencesKey = "ZAD_PREFS_ADVERTISING_ID_KEY";

    private static final long c_idUpdateInitialDelayInSeconds = 1;
    private static final long c_maxGoogleWaitingTimeInSeconds = 15;

    private final ZAdContext m_zadContext;
    /**
     * Stays null until a Google lookup or the fallback stores a value, so get() can return null
     * early on.
     */
    private String m_cachedAdvertisingId = null;
    private boolean m_cachedAdTrackingLimited = false;
    private boolean m_updatingAdvertisingInfo = false;

    /**
     * Snapshot of the id and tracking flag posted on the ad event bus whenever either changes.
     */
    public class Updated
    {
        public final String newAdvertisingId;
        public final boolean isAdTrackingLimited;

        public Updated(String newAdvertisingId, boolean isAdTrackingLimited)
        {
            this.newAdvertisingId = newAdvertisingId;
            this.isAdTrackingLimited = isAdTrackingLimited;
        }
    }

    public AdvertisingId(ZAdContext zadContext)
    {
        m_zadContext = zadContext;
        m_zadContext.getAdThreadScheduler().schedule(new GoogleAdvertisingIdUpdater(), c_idUpdateInitialDelayInSeconds, TimeUnit.SECONDS);

        // Fall back to a locally generated id if no Google id arrived in time.
        m_zadContext.getAdThreadScheduler().schedule(new Runnable() {
                @Override
                public void run()
                {
                    // A Google id that arrived first wins, and the fallback then does nothing. The
                    // lock keeps a Google id stored meanwhile from being overwritten.
                    synchronized (AdvertisingId.this)
                    {
                        if (m_cachedAdvertisingId != null)
                        {
                            return;
                        }
                        m_cachedAdvertisingId = getZadUniqueId();
                        m_zadContext.getAdEventBus().post(new Updated(m_cachedAdvertisingId, m_cachedAdTrackingLimited));
                    }
                }
            }, c_maxGoogleWaitingTimeInSeconds, TimeUnit.SECONDS);

        CoreContext.getInstance().getEventBus().register(this);
    }

    @Subscribe
    public void onResume(GameActivityOnResumeCalled gameActivityOnResumeCalled)
    {
        // A delay of 0 runs the lookup as soon as the ad thread is free, so a changed id or
        // tracking setting is picked up on return to the game.
        m_zadContext.getAdThreadScheduler().schedule(new GoogleAdvertisingIdUpdater(), 0, TimeUnit.SECONDS);
    }

    @Subscribe
    public void onDestroy(GameActivityOnDestroyCalled gameActivityOnDestroyCalled)
    {
        CoreContext.getInstance().getEventBus().unregister(this);
    }

    private class GoogleAdvertisingIdUpdater implements Runnable
    {
        private static final String s_playServicesUtilClassName = "com.google.android.gms.common.i";
        private static final String s_advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        private static final int GOOGLE_PLAY_SUCCESS_CODE = 0;

        @Override
        public void run()
        {
            synchronized (AdvertisingId.this)
            {
                // A lookup already in progress makes this one return at once, so overlapping
                // resume events are dropped rather than queued.
                if (m_updatingAdvertisingInfo)
                {
                    return;
                }
                m_updatingAdvertisingInfo = true;
            }

            try
            {
                ZLog.verbose("Ads", "Updating ID...");
                Context context = CoreContext.getInstance().getAppContext();
                // The static getAdvertisingIdInfo(Context) is found by name, so a missing client
                // class throws ClassNotFoundException, caught below, and leaves the cache
                // unchanged.
                Object adInfo = new ReflectionHelper.MethodBuilder("getAdvertisingIdInfo").setStatic(Class.forName(s_advertisingIdClientClassName)).addParameter(Context.class, context).execute();

                // Previous values are captured before the reflective reads, so a change can be
                // detected afterwards.
                String previousAdvertisingId = m_cachedAdvertisingId;
                boolean previousAdTrackingLimited = m_cachedAdTrackingLimited;

                reflectedCacheAdvertisingId(adInfo);
                reflectedCacheIsLimitAdTrackingEnabled(adInfo);

                // A change in either value counts. For example, a first lookup that moves the id
                // from null to a Google id posts an event, and a later lookup returning the same
                // id and flag posts nothing. A Google id also replaces an earlier fallback id and
                // is posted the same way.
                boolean adTrackingChanged = !(Objects.equals(m_cachedAdvertisingId, previousAdvertisingId) &&
                        m_cachedAdTrackingLimited == previousAdTrackingLimited);

                if (adTrackingChanged)
                {
                    String message = "New info:\n";
                    message += "---> ID: " + m_cachedAdvertisingId + "\n";
                    message += "---> AdTrackingLimited: " + m_cachedAdTrackingLimited;

                    ZLog.debug("Ads", message);
                    m_zadContext.getAdEventBus().post(new Updated(m_cachedAdvertisingId, m_cachedAdTrackingLimited));
                }
            }
            catch (Exception e)
            {
                ZLog.debugException("Ads", "Unable to obtain Google AdvertisingIdClient.Info via reflection.", e);
            }
            finally
            {
                // Clearing the flag in finally lets the next resume retry even after a reflection
                // failure.
                synchronized (AdvertisingId.this)
                {
                    m_updatingAdvertisingInfo = false;
                }
            }
        }

        public boolean areGooglePlayServicesAvailable(Context context)
        {
            try
            {
                Object code = new ReflectionHelper.MethodBuilder("isGooglePlayServicesAvailable").setStatic(Class.forName(s_playServicesUtilClassName)).addParameter(Context.class, context).execute();
                return (code != null && ((Integer)code) == GOOGLE_PLAY_SUCCESS_CODE);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        /**
         * Exceptions are caught here instead of in run(), so a failed id read still lets the
         * tracking flag be read.
         */
        void reflectedCacheAdvertisingId(Object adInfo)
        {
            try
            {
                String id = (String)new ReflectionHelper.MethodBuilder(adInfo, "getId").execute();
                // A null or empty id keeps the previous value, so a fallback id survives an empty
                // Google answer.
                if (id != null && id.length() > 0)
                {
                    synchronized (AdvertisingId.this)
                    {
                        m_cachedAdvertisingId = id;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        void reflectedCacheIsLimitAdTrackingEnabled(Object adInfo)
        {
            try
            {
                // Primitive results come back boxed through reflection, which is why the result is
                // cast to Boolean.
                Boolean isLimitAdTrackingEnabled = (Boolean) new ReflectionHelper.MethodBuilder(adInfo, "isLimitAdTrackingEnabled").execute();

                if (isLimitAdTrackingEnabled != null)
                {
                    // Only a non-null answer replaces the flag, which otherwise keeps its default
                    // of false.
                    m_cachedAdTrackingLimited = isLimitAdTrackingEnabled.booleanValue();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public String get()
    {
        return m_cachedAdvertisingId;
    }

    public boolean isAdTrackingLimited()
    {
        return m_cachedAdTrackingLimited;
    }

    /**
     * Callers must make sure the activity exists, because getPreferences is called on it without a
     * null check.
     */
    private String restoreZadUniqueId()
    {
        Activity activity = CoreContext.getInstance().getActivity();
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString(c_zadUniqueIdPreferencesKey, null);
    }

    /**
     * Reuses the id stored under the preferences key, so the same fallback id is sent across
     * launches, and only creates and saves a new UUID when none is stored.
     */
    private String getZadUniqueId()
    {
        Activity activity = CoreContext.getInstance().getActivity();
        if (activity == null)
        {
            ZLog.error("Ads", "ZAD unique id requested before activity creation.");
            // With no activity an empty string is returned, and the fallback then caches and posts
            // that empty string.
            return "";
        }

        String zadUniqueId = restoreZadUniqueId();
        if (zadUniqueId != null && zadUniqueId.length() > 0)
        {
            return zadUniqueId;
        }

        zadUniqueId = UUID.randomUUID().toString();

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString(c_zadUniqueIdPreferencesKey, zadUniqueId);
        sharedPrefEditor.apply();
        return zadUniqueId;
    }
}
