/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served here).
 * Only what the app calls: getInstance, logEvent and the SCREEN_VIEW event with its two parameters.
 * Nothing is sent anywhere: each logged event is kept in memory, in order, in `events`.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    /** Every event logged since the process started, oldest first. */
    public static final List<LoggedEvent> events = new ArrayList<LoggedEvent>();

    private static FirebaseAnalytics instance;

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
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
        synchronized (events) {
            events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }
}
