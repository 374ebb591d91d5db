// Stand-in for the App Center SDK's Constants: the app's files folder, set by AppCenter.start.
package com.microsoft.appcenter;

public final class Constants {
    public static String FILES_PATH;

    private Constants() {
    }
}
