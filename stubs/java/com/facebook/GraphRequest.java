// Stand-in for the Facebook SDK's GraphRequest: answers on the main thread from the signed-in user alone ("me" or that user's id).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never uses the network: a request reads only the current token and profile, so it fails whenever
 * its token is not the current one, though the Graph API would accept any valid token.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** Test-only hook: while set, every request answers with neither a body nor an error (an empty response). */
    public static volatile boolean answerEmpty;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, where the SDK returns the started task; the answer is built only when the
     * posted callback runs, from the state at that moment.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(respond()));
    }

    private GraphResponse respond() {
        if (answerEmpty) {
            return new GraphResponse(null, null);
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())) {
            return failed("No signed-in user: the request needs the current access token.");
        }
        if (!"me".equals(graphPath) && !current.getUserId().equals(graphPath)) {
            return failed("Unknown user id '" + graphPath + "': only the signed-in user can be read.");
        }
        Profile profile = Profile.getCurrentProfile();
        JSONObject user = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                switch (field.trim()) {
                    case "id":
                        user.put("id", current.getUserId());
                        break;
                    case "name":
                        // The name comes from the current profile, not a server, and is null when
                        // that profile is missing or has another id.
                        user.put("name", profile != null && profile.getId().equals(current.getUserId()) ? profile.getName() : null);
                        break;
                    case "picture": // The stand-in user has uploaded no picture.
                        user.put("picture", new JSONObject().put("data", new JSONObject().put("is_silhouette", true)));
                        break;
                    case "friends": // Nor has any friends.
                        user.put("friends", new JSONObject().put("data", new JSONArray()));
                        break;
                    default:
                        return failed("Unknown field '" + field.trim() + "'.");
                }
            }
        } catch (JSONException e) {
            return failed(e.getMessage());
        }
        return new GraphResponse(user, null);
    }

    private static GraphResponse failed(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
