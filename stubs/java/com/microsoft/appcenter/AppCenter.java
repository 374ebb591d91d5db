// Stand-in for the App Center SDK's AppCenter: keeps the app secret and user id, sets FILES_PATH and starts Crashes.
package com.microsoft.appcenter;

import android.app.Application;

import com.microsoft.appcenter.crashes.Crashes;

import java.util.Arrays;

public final class AppCenter {
    private static volatile String appSecret;
    private static volatile String userId;

    private AppCenter() {
    }

    /** The stand-in writes no log of its own, so the level changes nothing. */
    public static void setLogLevel(int logLevel) {
    }

    public static void start(Application application, String secret, Class<?>... services) {
        appSecret = secret;
        Constants.FILES_PATH = application.getFilesDir().getAbsolutePath();
        // Other services, Analytics among them, are never started here.
        if (Arrays.asList(services).contains(Crashes.class)) {
            Crashes.onStarted();
        }
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getUserId() {
        return userId;
    }
}
