/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served here).
 * Only what the app calls: getInstance, logEvent and the SCREEN_VIEW event with its two parameters.
 * Nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    private FirebaseAnalytics() {
    }

    /**
     * The one instance. The application context is handed on to FirebaseInstanceId, which keeps
     * its token in this install's preferences.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseInstanceId.context = context.getApplicationContext();
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }
}
