/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served here).
 * getInstanceId() gives a finished play-services Task whose token is made once per install: a random
 * UUID kept in the app's preferences (file "com.google.firebase.iid", key "token"). Before any
 * context is known (FirebaseAnalytics.getInstance hands it over) the token lives in memory only.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    /** The application context, set by FirebaseAnalytics.getInstance. */
    public static Context context;

    private static FirebaseInstanceId instance;
    private static String memoryToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = loadToken();
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        };
        return Tasks.forResult(result);
    }

    private static synchronized String loadToken() {
        if (context == null) {
            if (memoryToken == null) {
                memoryToken = UUID.randomUUID().toString();
            }
            return memoryToken;
        }
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            // A token handed out before the context was known is saved, so it stays the same once
            // the context arrives.
            token = memoryToken != null ? memoryToken : UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
