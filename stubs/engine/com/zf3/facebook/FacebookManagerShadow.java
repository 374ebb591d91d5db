// Stand-in for the game's native engine: the shadow of FacebookManager's `native` callbacks (in
// its package, since UserData is package-private), recording each call in Engine.
package com.zf3.facebook;

import com.zf3.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces each native callback of FacebookManager with one Engine.record call carrying the
 * callback's name and all its arguments, so no engine code runs.
 */
@Implements(FacebookManager.class)
public class FacebookManagerShadow {
    @Implementation protected void onLoggedIn(long handle, boolean isCache, String accessToken, String[] granted, String[] declined) {
        Engine.record(FacebookManager.class, "onLoggedIn", handle, isCache, accessToken, granted, declined);
    }
    @Implementation protected void onProfileLoaded(long handle, String profileId, String profileName) { Engine.record(FacebookManager.class, "onProfileLoaded", handle, profileId, profileName); }
    @Implementation protected void onLogInFailed(long handle, String error) { Engine.record(FacebookManager.class, "onLogInFailed", handle, error); }
    @Implementation protected void onLogInCanceled(long handle) { Engine.record(FacebookManager.class, "onLogInCanceled", handle); }
    @Implementation protected void userDataRequestFailed(long handle, String error) { Engine.record(FacebookManager.class, "userDataRequestFailed", handle, error); }
    @Implementation protected void userDataUpdated(long handle, FacebookManager.UserData userData) { Engine.record(FacebookManager.class, "userDataUpdated", handle, userData); }
    @Implementation protected void selfDataUpdated(long handle, FacebookManager.UserData selfData) { Engine.record(FacebookManager.class, "selfDataUpdated", handle, selfData); }
}
