// Stand-in for the IronSource SDK's IntegrationHelper: there are no mediation adapters to check, so it only logs that.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "No mediation adapters to validate for " + activity.getPackageName() + ".");
    }
}
