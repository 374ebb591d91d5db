/*
 * Registers itself as a core service when constructed, posts GdprConsentStatusChanged on the core
 * event bus when told consent changed, and answers consent, location, COPPA and targeting
 * questions through native methods.
 */
package com.ixvotix.core;

import com.zf3.core.CoreContext;

import java.util.HashMap;

public class AndroidAdSettings
{
    public AndroidAdSettings()
    {
        CoreContext.getInstance().registerService(this);
    }

    public void cleanup()
    {
        CoreContext.getInstance().putService(AndroidAdSettings.class, null);
    }

    public void notifyConsentStatusChanged()
    {
        CoreContext.getInstance().getEventBus().post(new GdprConsentStatusChanged());
    }

    public native boolean nativeIsConsentGiven();
    public native boolean nativeIsLocationAllowed();
    public native boolean nativeIsCoppaRestricted();
    public native HashMap<String, String> nativeGetTargetParameters();
}
