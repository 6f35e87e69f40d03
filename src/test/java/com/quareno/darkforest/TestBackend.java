package com.quareno.darkforest;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quareno.darkforest.activity.LoginActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import config.AppConstants;
import darkforest.api.ApiClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import server.BackendServer;

/**
 * The backend replacement for the tests: started once on a free loopback port, with the app's
 * settings pointed at it before any app class reads them.
 */
public final class TestBackend {
    private static BackendServer server;

    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the OS pick a free port. The property is set only on the first call, so
            // every later caller gets this same server and URL, and app classes must not read it
            // before this runs.
            server = BackendServer.start(0);
            System.setProperty("darkforest.base_url", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (at most 20 s). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each pass also advances the looper's own clock by 50
        // ms, so looper time runs ahead of real time. The condition is checked before the first
        // idle, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The pause lets work on other threads post its results to the main looper before the
            // next pass.
            Thread.sleep(10);
        }
    }

    /**
     * Runs the steps while the app's API reads each request and drops its connection unanswered (a
     * network error); returns the first request it read.
     */
    public static RecordedRequest unanswered(Callable<?> steps) throws Exception {
        // The URL is restored in finally, so a failing step, or a timeout in until, doesn't leave
        // later tests pointed at a closed server.
        String apiUrl = AppConstants.apiUrl;
        try (MockWebServer dropping = new MockWebServer()) {
            QueueDispatcher dispatcher = new QueueDispatcher();
            // With fail-fast set, every request gets this response instead of waiting on the empty
            // queue. The server reads the whole request, then closes the socket without answering.
            dispatcher.setFailFast(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
            dropping.setDispatcher(dispatcher);
            AppConstants.apiUrl = dropping.url("/api").toString();
            steps.call();
            // This blocks with no timeout, so steps that send no request leave the test hanging.
            return dropping.takeRequest();
        } finally {
            AppConstants.apiUrl = apiUrl;
        }
    }

    /** Waits until the activity has started one of the given class (the permission request comes first), and returns its intent. */
    public static Intent started(Activity activity, Class<?> type) throws Exception {
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        final Intent[] found = new Intent[1];
        until(() -> {
            // This drains every started intent and keeps the last match. Intents of other classes,
            // such as the permission request, are consumed and gone for later calls.
            for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Logs in through the login screen as a user would (account, password, the captcha the server
     * drew for this cookie) and returns the intent the login screen started MainActivity with.
     */
    public static Intent signIn(String account, String password) throws Exception {
        if (PermisssionRequestActivity.getInstance() == null) {
            // the app's requests ask the launcher for the network state, as on a phone where it always runs first
            Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        }
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The captcha exists only after the login screen's first response has set a cookie and the
        // server has drawn one for it. Read earlier, it is null.
        until(() -> !ApiClient.responseCookie.isEmpty() && server().captchaFor(ApiClient.responseCookie) != null);
        ((EditText) login.findViewById(R.id.account_edit_text)).setText(account);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) login.findViewById(R.id.captcha_edt)).setText(server().captchaFor(ApiClient.responseCookie));
        // This returns only once MainActivity was started; otherwise until fails after 20 s.
        login.findViewById(R.id.register_btn).performClick();
        return started(login, MainActivity.class);
    }

    /** The texts of the visible TextViews (buttons included) of an activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped with its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Texts come in depth-first child order, and buttons count
        // because they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
