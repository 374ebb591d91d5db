/*
 * Bridges the Facebook SDK to a native counterpart identified by a handle. Login, logout and Graph
 * user-data requests start here, and their outcomes go back through the native methods at the end.
 * The constructor wires things up in order: a profile tracker, a login callback on the shared
 * LoginManager, an immediate report if a cached access token already exists, and registration on
 * the default EventBus so activity results reach the CallbackManager. Each of the three request
 * methods first checks for a current access token and reports a failure instead of sending when
 * there is none. Graph responses become UserData objects that are handed to the native callbacks.
 */
package com.zf3.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zf3.core.CoreContext;
import com.zf3.core.events.ActivityResultReceived;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which manages Facebook SDK.
 */
public class FacebookManager {

    /**
     * Pointer to the native object.
     */
    private volatile long nativeHandle;
    /**
     * Fed by onActivityResult; without that forwarding, the login callback registered in the
     * constructor never fires.
     */
    private CallbackManager callbackManager;
    /**
     * Sends profiles that become available later, since handleLoginResult reports only a profile
     * already loaded at that moment.
     */
    private ProfileTracker profileTracker;

    public FacebookManager(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
        callbackManager = CallbackManager.Factory.create();

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                // A null new profile is ignored, so native only receives a present profile, never
                // a cleared one.
                if (newProfile != null) {
                    onProfileLoaded(FacebookManager.this.nativeHandle,
                            newProfile.getId(), newProfile.getName());
                }
            }
        };

        // Registered on the shared LoginManager singleton, so results of login() arrive here;
        // success takes the same path as a cached token but with isCache false.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult> () {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(false, loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        onLogInCanceled(FacebookManager.this.nativeHandle);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        String message = exception.getMessage();
                        // The exception message can be null, so a fixed text is sent instead to
                        // keep the native string non-null.
                        onLogInFailed(FacebookManager.this.nativeHandle, message != null ? message : "Unknown exception.");
                    }
                });

        // A token kept from an earlier session counts as logged in: native gets onLoggedIn with
        // isCache true before any login() call.
        if (AccessToken.getCurrentAccessToken() != null) {
            handleLoginResult(true, AccessToken.getCurrentAccessToken());
        }

        // Registers for ActivityResultReceived events; cleanup must unregister, or the bus keeps
        // delivering to and referencing this object.
        EventBus.getDefault().register(this);
    }

    /**
     * Closes service and removes callbacks.
     */
    public void cleanup() {
        EventBus.getDefault().unregister(this);
        // Callbacks that run after this point pass a handle of 0 to the native methods.
        profileTracker.stopTracking();
        nativeHandle = 0;
    }

    /**
     * Tries to log in on Facebook.
     * @param permissions An array of permissions to be granted.
     */
    public void login(String[] permissions) {
        // Uses the current activity from CoreContext; the outcome comes back through
        // onActivityResult and the callback registered in the constructor.
        LoginManager.getInstance().logInWithReadPermissions(CoreContext.getInstance().getActivity(),
                Arrays.asList(permissions));
    }

    /**
     * Logs out from Facebook account.
     */
    public void logout() {
        // Clears the SDK's current token, so the request methods fail their token check until the
        // next login.
        LoginManager.getInstance().logOut();
    }

    /**
     * Builds, but does not send, a GET for the Graph node named by userId, asking for id, name and
     * picture. It is shared by the single and batch requests, so each id gets its own callback,
     * and native receives one userDataUpdated or userDataRequestFailed per id.
     */
    private GraphRequest newUserDataRequest(final String userId) {
        // Read when the request is built; every caller checks it is non-null first.
        AccessToken token = AccessToken.getCurrentAccessToken();
        final Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");

        return new GraphRequest(token, userId,
                params,
                null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        // An error takes precedence over any body; a response with neither an
                        // error nor a JSON object is reported as empty.
                        if (graphResponse.getError() != null) {
                            userDataRequestFailed(nativeHandle, graphResponse.getError().getErrorMessage());
                        } else {
                            JSONObject jsonObject = graphResponse.getJSONObject();
                            if (jsonObject == null) {
                                userDataRequestFailed(nativeHandle, "Empty response received.");
                            } else {
                                UserData userData = new UserData(jsonObject);
                                userDataUpdated(nativeHandle, userData);
                            }
                        }
                    }
                });
    }

    /**
     * Sends a request for user with "userId" to retrieve information.
     * @param userId A user id value.
     */
    public void requestUserData(String userId) {
        // A missing login is reported on the same native path as a failed request, rather than
        // thrown.
        if (AccessToken.getCurrentAccessToken() == null) {
            userDataRequestFailed(nativeHandle, "You should login before making any requests.");
            return;
        }

        GraphRequest request = newUserDataRequest(userId);
        request.executeAsync();
    }

    /**
     * Sends a request for each user to retrieve information.
     * @param userIds An array of user id values.
     */
    public void batchRequestUsersData(String[] userIds) {
        if (AccessToken.getCurrentAccessToken() == null) {
            userDataRequestFailed(nativeHandle, "You should login before making any requests.");
            return;
        }

        GraphRequestBatch batchRequest = new GraphRequestBatch();

        // Each id gets its own request and callback, so results arrive per user; the batch only
        // groups the network round trip.
        for (String userId : userIds) {
            batchRequest.add(newUserDataRequest(userId));
        }

        batchRequest.executeAsync();
    }

    /**
     * Sends a request for the logged in user to retrieve information.
     */
    public void requestCurrentUserData() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            userDataRequestFailed(nativeHandle, "You should login before making any requests.");
            return;
        }

        // Targets the logged-in user through newMeRequest. Success goes to selfDataUpdated instead
        // of userDataUpdated, so native can tell its own data from other users'.
        GraphRequest request = GraphRequest.newMeRequest(token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        if (response.getError() != null) {
                            userDataRequestFailed(nativeHandle, response.getError().getErrorMessage());
                        } else if (jsonObject == null) {
                            userDataRequestFailed(nativeHandle, "Empty response received.");
                        } else {
                            UserData userData = new UserData(jsonObject);
                            selfDataUpdated(nativeHandle, userData);
                        }
                    }
                });

        // Fields are set after creation but before executeAsync, and they match
        // newUserDataRequest, so both paths build comparable UserData.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Listens for activity result events and forwards those to Facebook SDK.
     * @param event An activity result event object.
     */
    @Subscribe
    public void onActivityResult(ActivityResultReceived event) {
        // Passes each result on regardless of request code; the CallbackManager decides which ones
        // belong to the login flow.
        callbackManager.onActivityResult(event.requestCode, event.resultCode, event.data);
    }

    /*
     * Handles log in result and reports the current user profile, if any.
     */
    private void handleLoginResult(boolean isCache, AccessToken token) {
        // The permission sets are copied into arrays because the native method takes String
        // arrays.
        Set<String> grantedPermissions = token.getPermissions();
        Set<String> declinedPermissions = token.getDeclinedPermissions();

        String[] grantedPermissionsArray =
                grantedPermissions.toArray(new String[grantedPermissions.size()]);
        String[] declinedPermissionsArray =
                declinedPermissions.toArray(new String[declinedPermissions.size()]);

        // Login is reported before the profile, so native sees onLoggedIn and then
        // onProfileLoaded. Example: a cached token at construction gives isCache true, while a
        // login() success gives false.
        onLoggedIn(nativeHandle, isCache, token.getToken(), grantedPermissionsArray, declinedPermissionsArray);

        // Can be null right after a fresh login; in that case the ProfileTracker sends the profile
        // once the SDK reports it.
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            onProfileLoaded(nativeHandle, profile.getId(), profile.getName());
        }
    }

    /**
     * Enables the automatic logging of app events.
     * @param enabled Pass true to enable auto logging and false to disable it.
     */
    public void setAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    /**
     * Indicates whether automatic logging of app events is enabled.
     * @return true when automatic logging of app events is enabled, otherwise false
     */
    public boolean isAutoLogAppEventsEnabled() {
        return FacebookSdk.getAutoLogAppEventsEnabled();
    }

    /**
     * Enables the collection of the Advertising ID.
     * @param enabled Pass true to enable Advertising ID collection and false to disable it.
     */
    public void setAdvertiserIDCollectionEnabled(boolean enabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }

    /**
     * Indicates whether the collection of the Advertising ID is enabled.
     * @return true when the collection of the Advertising ID is enabled, otherwise false
     */
    public boolean isAdvertiserIDCollectionEnabled() {
        return FacebookSdk.getAdvertiserIDCollectionEnabled();
    }

    /*
     * Passed to the C++ side when notifying it about data changes.
     */
    class UserData {
        /**
         * No Java code reads these fields; they only travel to the native callbacks, hence the
         * unused-warning suppressions.
         */
        @SuppressWarnings("unused")
        String id;
        @SuppressWarnings("unused")
        String name;
        @SuppressWarnings("unused")
        boolean hasPicture;
        @SuppressWarnings("unused")
        List<UserData> friends;

        /**
         * A missing id or name becomes an empty string through optString, so neither field is
         * null.
         */
        UserData(JSONObject data) {
            id = data.optString("id");
            name = data.optString("name");
            friends = new ArrayList<>();

            JSONObject pictureObject = data.optJSONObject("picture");
            if (pictureObject != null) {
                JSONObject pictureDataObject = pictureObject.optJSONObject("data");

                if (pictureDataObject != null) {
                    // hasPicture becomes true only when picture.data exists and is_silhouette is
                    // false or absent. Example: a picture whose data has is_silhouette true gives
                    // false, and a picture with no data object leaves the default false.
                    boolean isSilhouette = pictureDataObject.optBoolean("is_silhouette", false);
                    hasPicture = !isSilhouette;
                }
            }

            // Friends are parsed recursively from friends.data, skipping entries that are not
            // objects; the list stays empty when the response has no friends object.
            JSONObject friendsObject = data.optJSONObject("friends");
            if (friendsObject != null) {
                JSONArray friendsArray = friendsObject.optJSONArray("data");

                if (friendsArray != null) {
                    for (int i = 0; i < friendsArray.length(); i++) {
                        JSONObject obj = friendsArray.optJSONObject(i);

                        if (obj != null) {
                            friends.add(new UserData(obj));
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks into native code; each receives the handle this instance was built with, or 0
     * after cleanup.
     */
    private native void onLoggedIn(long nativeHandle, boolean isCache, String accessToken,
                                   String[] grantedPermissions, String[] declinedPermissions);
    private native void onProfileLoaded(long nativeHandle, String profileId, String profileName);
    private native void onLogInFailed(long nativeHandle, String error);
    private native void onLogInCanceled(long nativeHandle);
    private native void userDataRequestFailed(long nativeHandle, String error);
    private native void userDataUpdated(long nativeHandle, FacebookManager.UserData userData);
    private native void selfDataUpdated(long nativeHandle, FacebookManager.UserData selfData);
}
