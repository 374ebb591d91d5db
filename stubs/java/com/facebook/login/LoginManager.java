// Stand-in for the Facebook SDK's LoginManager: signs in through the stand-in sign-in screen, SignInActivity.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Signs in with no Facebook app, browser or network: the token is a random UUID made on the
 * device.
 */
public class LoginManager {
    /** Request code of the sign-in screen's result. */
    public static final int REQUEST_CODE = 0x5160;

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile Collection<String> requestedPermissions = Collections.emptyList();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String error = data != null ? data.getStringExtra(SignInActivity.EXTRA_ERROR) : null;
            String userId = data != null ? data.getStringExtra(SignInActivity.EXTRA_USER_ID) : null;
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (userId == null) {
                callback.onError(new FacebookException("The sign-in answer named no user."));
            } else {
                // Every requested permission counts as granted and none as declined, where in a
                // real sign-in the user may decline some.
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId,
                        requestedPermissions, Collections.<String>emptyList());
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
                // The profile of a fresh sign-in follows the success, told to the ProfileTrackers.
                Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(SignInActivity.EXTRA_USER_NAME)));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
