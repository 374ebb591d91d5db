// Stand-in for Firebase's FirebaseInstanceId: a random instance id token made once and kept in the app's private storage.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return new Task<>(null, new IllegalStateException("No application to keep the token in."));
        }
        synchronized (this) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString("token", null);
            if (token == null) {
                // The token is a local random UUID here, while the real Firebase SDK gets its
                // token from Firebase's servers.
                token = UUID.randomUUID().toString();
                if (!preferences.edit().putString("token", token).commit()) {
                    return new Task<>(null, new IllegalStateException("Couldn't store the token."));
                }
            }
            final String result = token;
            return new Task<>(() -> result, null);
        }
    }
}
