/*
 * Tests FacebookManager, built with a handle from Engine.newHandle, whose callbacks to the engine
 * all carry that handle first. It covers login on SignInActivity with the result returned to the
 * game activity, cancel and error results, and a new manager reusing the stored token after the
 * old one is cleaned up. It also covers single, batch and self user-data requests and their
 * failures without login or on error or empty responses. UserData parsing and the SDK flags are
 * checked too. After each test GraphRequest.answerEmpty is reset and the manager is cleaned up and
 * logged out, so no token carries into the next test.
 */
package com.zf3.facebook;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.SignInActivity;
import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookManagerTest extends HostTest {
    private long handle;
    private FacebookManager manager;

    @Before
    public void create() {
        handle = Engine.newHandle();
        manager = new FacebookManager(handle);
    }

    @After
    public void drop() {
        GraphRequest.answerEmpty = false;
        manager.cleanup();
        manager.logout();
    }

    // Plays Android's part: hands the sign-in screen's answer back to the game activity.
    private void answer(int resultCode, Intent data) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /**
     * Skips the screen and answers the login directly with user id "42" and name "Ann".
     */
    private void signIn() {
        manager.login(new String[] {"public_profile"});
        answer(Activity.RESULT_OK, new Intent().putExtra(SignInActivity.EXTRA_USER_ID, "42")
                .putExtra(SignInActivity.EXTRA_USER_NAME, "Ann"));
    }

    /**
     * Collects the message, the second argument, of each userDataRequestFailed call.
     */
    private List<Object> failures() {
        List<Object> messages = new java.util.ArrayList<Object>();
        for (Engine.Call call : Engine.calls("userDataRequestFailed")) {
            messages.add(call.args.get(1));
        }
        return messages;
    }

    @Test
    public void loginOnTheSignInScreenReportsTokenProfileAndLaterTheCachedToken() {
        manager.login(new String[] {"public_profile", "email"});
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the sign-in screen from the started intent, types "Ann" into the first field of
        // its form, clicks the second child, and returns the screen's result to the game activity.
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Ann");
        form.getChildAt(1).performClick();
        ShadowActivity answered = shadowOf(screen.get());
        shadowOf(activity).receiveResult(started.intent, answered.getResultCode(), answered.getResultIntent());
        screen.destroy();

        // The id is read back from the screen's result, not chosen by the test.
        String id = answered.getResultIntent().getStringExtra(SignInActivity.EXTRA_USER_ID);
        List<Engine.Call> calls = Engine.calls();
        // The login ends with onLoggedIn followed by the profile call; its second argument is
        // false here and true below, when a new manager finds the stored token.
        Engine.Call loggedIn = calls.get(calls.size() - 2);
        assertEquals("onLoggedIn", loggedIn.method);
        assertEquals(Arrays.<Object>asList(handle, false, AccessToken.getCurrentAccessToken().getToken()), loggedIn.args.subList(0, 3));
        assertEquals(new HashSet<String>(Arrays.asList("public_profile", "email")), new HashSet<String>(Arrays.asList((String[]) loggedIn.args.get(3))));
        // The declined permissions array is empty; the granted array holds the two requested
        // permissions in any order.
        assertEquals(0, ((String[]) loggedIn.args.get(4)).length);
        assertEquals(Arrays.<Object>asList(handle, id, "Ann"), calls.get(calls.size() - 1).args);

        // The next start finds the token; the old manager, cleaned up, hears nothing more.
        manager.cleanup();
        // The new manager reports the stored token and the profile with its own handle, straight
        // from the constructor.
        long next = Engine.newHandle();
        manager = new FacebookManager(next);
        assertEquals(true, Engine.calls("onLoggedIn").get(1).args.get(1));
        assertEquals(Arrays.<Object>asList(next, id, "Ann"), Engine.calls("onProfileLoaded").get(1).args);
        manager.logout();
        assertNull(AccessToken.getCurrentAccessToken());
        int before = Engine.calls().size();
        signIn();
        // Every call from this sign-in carries the new handle, so the manager cleaned up above
        // made none.
        for (Engine.Call call : Engine.calls().subList(before, Engine.calls().size())) {
            assertEquals(next, call.args.get(0));
        }
        // Three logins in all: the screen login, the stored-token start and this sign-in.
        assertEquals(3, Engine.calls("onLoggedIn").size());
    }

    @Test
    public void loginCancelAndErrorAreReported() {
        manager.login(new String[] {"public_profile"});
        answer(Activity.RESULT_CANCELED, null);
        manager.login(new String[] {"public_profile"});
        // A RESULT_OK answer carrying EXTRA_ERROR is reported as a failure with that text, not as
        // a login.
        answer(Activity.RESULT_OK, new Intent().putExtra(SignInActivity.EXTRA_ERROR, "No network"));
        assertEquals(Arrays.<Object>asList(handle), Engine.calls("onLogInCanceled").get(0).args);
        assertEquals(Arrays.<Object>asList(handle, "No network"), Engine.calls("onLogInFailed").get(0).args);
        assertTrue(Engine.calls("onLoggedIn").isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void userDataOfTheSignedInUserForOneABatchAndSelf() {
        signIn();
        manager.requestUserData("42");
        manager.batchRequestUsersData(new String[] {"42", "me"});
        manager.requestCurrentUserData();
        // The responses are delivered only when the main looper runs.
        ShadowLooper.idleMainLooper();
        List<Engine.Call> users = Engine.calls("userDataUpdated");
        users.addAll(Engine.calls("selfDataUpdated"));
        // Four updates, one from the single request, two from the batch and one for self; "me"
        // resolves to the signed-in user 42, as every update shows.
        assertEquals(4, users.size());
        for (Engine.Call call : users) {
            FacebookManager.UserData user = (FacebookManager.UserData) call.args.get(1);
            assertEquals(Arrays.<Object>asList(handle, "42", "Ann", false, 0),
                    Arrays.<Object>asList(call.args.get(0), user.id, user.name, user.hasPicture, user.friends.size()));
        }
        assertTrue(failures().isEmpty());
    }

    @Test
    public void requestsWithoutLoginFailOnceEvenForABatch() {
        manager.requestUserData("42");
        manager.batchRequestUsersData(new String[] {"1", "2", "3"});
        manager.requestCurrentUserData();
        ShadowLooper.idleMainLooper();
        // Three failures for three requests: the batch of three ids fails once, not once per id.
        assertEquals(3, failures().size());
    }

    @Test
    public void errorAndEmptyResponsesFail() {
        signIn();
        manager.requestUserData("7");
        ShadowLooper.idleMainLooper();
        manager.requestCurrentUserData();
        // The logout comes before the looper runs, and the self request fails with "No signed-in
        // user".
        manager.logout();
        ShadowLooper.idleMainLooper();
        signIn();
        // With answerEmpty set, both requests fail with "Empty response received." and no update
        // is sent.
        GraphRequest.answerEmpty = true;
        manager.requestUserData("42");
        manager.requestCurrentUserData();
        ShadowLooper.idleMainLooper();
        List<Object> messages = failures();
        assertEquals(4, messages.size());
        assertTrue(((String) messages.get(0)).startsWith("Unknown user id '7'"));
        assertTrue(((String) messages.get(1)).startsWith("No signed-in user"));
        assertEquals(Arrays.<Object>asList("Empty response received.", "Empty response received."), messages.subList(2, 4));
        assertTrue(Engine.calls("userDataUpdated").isEmpty());
        assertTrue(Engine.calls("selfDataUpdated").isEmpty());
    }

    @Test
    public void userDataReadsSilhouetteAndFriends() throws Exception {
        // The non-object 7 in the friends array is skipped. A picture with no is_silhouette counts
        // as having a picture, and is_silhouette true counts as none.
        FacebookManager.UserData user = manager.new UserData(new JSONObject("{id:'1', name:'A', picture:{data:{is_silhouette:false}},"
                + " friends:{data:[{id:'2', picture:{data:{}}}, 7, {id:'3', picture:{data:{is_silhouette:true}}}]}}"));
        assertTrue(user.hasPicture);
        assertEquals(2, user.friends.size());
        assertEquals("2", user.friends.get(0).id);
        assertTrue(user.friends.get(0).hasPicture);
        assertEquals("3", user.friends.get(1).id);
        assertFalse(user.friends.get(1).hasPicture);
        // An empty object gives an empty id and name, no picture and no friends.
        FacebookManager.UserData bare = manager.new UserData(new JSONObject());
        assertEquals(Arrays.<Object>asList("", "", false, 0), Arrays.<Object>asList(bare.id, bare.name, bare.hasPicture, bare.friends.size()));
    }

    @Test
    public void sdkFlagsAreKeptAsSet() {
        manager.setAutoLogAppEventsEnabled(false);
        assertFalse(manager.isAutoLogAppEventsEnabled());
        // Advertiser ID collection reads true before it has been set.
        assertTrue(manager.isAdvertiserIDCollectionEnabled());
        manager.setAutoLogAppEventsEnabled(true);
        manager.setAdvertiserIDCollectionEnabled(false);
        assertTrue(manager.isAutoLogAppEventsEnabled());
        assertFalse(manager.isAdvertiserIDCollectionEnabled());
        // Puts the flag back to true, the value it read before any change.
        manager.setAdvertiserIDCollectionEnabled(true);
    }
}
