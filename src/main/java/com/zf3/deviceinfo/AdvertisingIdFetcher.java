/*
 * Fetches the Google Play advertising id in the background and caches it, making up to three
 * attempts in total. startFetch posts an AsyncTask from the UI thread. The result comes back on
 * the UI thread to onInfoReceived, which either stores the id and marks the fetcher ready or
 * starts another attempt. Shared fields are read and written under lock.
 */
package com.zf3.deviceinfo;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zf3.core.ZLog;

import java.io.IOException;

public class AdvertisingIdFetcher {
    private Activity activity;
    private boolean fetching = false;
    private int attempts = 0;
    private final int maxAttempts = 3;
    private String advertisingId;
    private boolean limitAdTracking = false;
    private Object lock = new Object();
    private boolean ready = false;
    private boolean requestStarted = false;

    AdvertisingIdFetcher(Activity activity) {
        this.activity = activity;
        startFetch();
    }

    private void startFetch() {
        synchronized (lock) {
            // Skips when an attempt is in flight, the id is already cached, or three attempts have
            // been used. After the third failure, ready stays false and no further attempt is
            // made.
            if (fetching || ready || attempts >= maxAttempts) {
                return;
            }

            if (activity == null) {
                ZLog.error("AndroidDeviceInfo", "Valid Activity instance is required for the \"requestIdentifierForAdvertising\" method to work.");
                return;
            }

            fetching = true;
            attempts++;

            // AsyncTask.execute must be called on the main thread, hence the hop through
            // runOnUiThread. The lock is released before the task actually runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AdvertisingIdTask().execute();
                }
            });
        }
    }

    public boolean isReady() {
        synchronized (lock) {
            return ready;
        }
    }

    public String getAdvertisingId() {
        synchronized (lock) {
            return advertisingId;
        }
    }

    private class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

        @Override
        protected AdvertisingIdClient.Info doInBackground(Void... params) {
            return fetchInfo(params);
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info info) {
            onInfoReceived(info);
        }

        /**
         * Every failure is logged and turned into null, which onInfoReceived treats as a reason to
         * retry.
         */
        protected AdvertisingIdClient.Info fetchInfo(Void... params) {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(activity);
            } catch (IllegalStateException ise) {
                ZLog.warningException("AndroidDeviceInfo", "Exception: ", ise);
            } catch (GooglePlayServicesRepairableException gpae) {
                ZLog.warningException("AndroidDeviceInfo", "Exception: ", gpae);
            } catch (IOException ioe) {
                ZLog.warningException("AndroidDeviceInfo", "Exception: ", ioe);
            } catch (GooglePlayServicesNotAvailableException gnae) {
                ZLog.warning("AndroidDeviceInfo", "Google Play Services Not Available");
            } catch (Exception e) {
                try {
                    ZLog.warningException("AndroidDeviceInfo", "Exception: ", e);
                } catch (Exception e2) {
                    ZLog.warningException("AndroidDeviceInfo", "Unknown exception while obtaining advertising Id", e2);
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after the background call. If the first attempt returns null,
         * attempts is 1 and startFetch runs again; if the second and third also return null,
         * attempts reaches 3 and retrying stops. Re-entering the lock inside startFetch works
         * because synchronized blocks are reentrant.
         */
        protected void onInfoReceived(AdvertisingIdClient.Info info) {
            synchronized (lock) {
                fetching = false;
                if (info == null) {
                    startFetch(); // try again
                } else {
                    advertisingId = info.getId();
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                    ready = true;
                }
            }
        }
    }
}
