// Stand-in for Play services' AdvertisingIdClient: a random advertising id made once and kept in the app's private storage.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads a random id kept in preferences instead of asking Play services, so it also runs on the
 * main thread, where the library throws IllegalStateException, and neither Play services exception
 * is ever thrown.
 */
public class AdvertisingIdClient {
    private static final String PREFERENCES = "com.google.android.gms.ads.identifier";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (!preferences.edit().putString("id", id).commit()) {
                    throw new IOException("Couldn't store the advertising id.");
                }
            }
            // The user's choice to limit ad tracking, off unless set in the same storage.
            return new Info(id, preferences.getBoolean("limit_ad_tracking", false));
        }
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
