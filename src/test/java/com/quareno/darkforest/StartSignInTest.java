package com.quareno.darkforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quareno.darkforest.activity.LoginActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import config.AppConstants;
import darkforest.api.ApiClient;
import okhttp3.mockwebserver.RecordedRequest;
import server.BackendServer;

/**
 * Issue 8, jobs 1-7 and 9: the launcher, the terms, the captcha, log in, auto-login, sign up, the
 * forgotten password and the notification extras, from the launcher through the real views.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {
    @Before
    public void backend() throws Exception {
        // The backend is up before each test starts.
        TestBackend.server();
    }

    // ---- 1. Start ----

    @Test
    public void startLoadsTheFestivalAndOpensLoginAfterItsDelay() throws Exception {
        BackendServer server = TestBackend.server();
        server.setFestival("christmas");
        try {
            PermisssionRequestActivity splash = Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get();
            SharedPreferences prefs = prefs();
            TestBackend.until(() -> prefs.contains("upgradeText"));
            // The login screen opens 2000 ms after start: not at 1900, but by 100 ms later.
            ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
            assertFalse(startedClasses(splash).contains(LoginActivity.class.getName()));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(Arrays.asList(LoginActivity.class.getName()), startedClasses(splash));
            assertTrue(splash.isFinishing());
            // The festival answer is stored in the preferences.
            TestBackend.until(() -> "christmas".equals(prefs.getString("festival", "")));
        } finally {
            // Reset in finally, so later tests start without a festival.
            server.setFestival("");
        }
    }

    @Test
    public void newerVersionShowsTheUpdateDialogUnreachableOrOfflineGoesToLogin() throws Exception {
        BackendServer server = TestBackend.server();
        // One above the app's own version, so the update dialog shows.
        long newer = ApiClient.appVersion + 1;
        server.setLatestVersion(newer);
        try {
            PermisssionRequestActivity splash = Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get();
            TestBackend.until(() -> message() != null);
            assertTrue(message().endsWith("darkforest-" + newer + ".apk"));
            assertFalse(startedClasses(splash).contains(LoginActivity.class.getName()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent download = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(server.baseUrl() + "/files/darkforest-" + newer + ".apk", download.getDataString());
            // Only the download was started, not the login screen.
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertTrue(splash.isFinishing());
        } finally {
            // Reset in finally, so later launches go on to login.
            server.setLatestVersion(ApiClient.appVersion);
        }

        String upgradeUrl = AppConstants.upgradeUrl;
        int closedPort;
        // Port 0 gets a free port; the socket closes on leaving the block, so connecting there is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The update check cannot connect; the launcher goes on to login.
        AppConstants.upgradeUrl = "http://127.0.0.1:" + closedPort + "/upgrade.json";
        try {
            PermisssionRequestActivity splash = Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get();
            TestBackend.started(splash, LoginActivity.class);
            assertTrue(splash.isFinishing());
        } finally {
            AppConstants.upgradeUrl = upgradeUrl;
        }

        // Cleared so that an "upgradeText" from before cannot pass the check below.
        prefs().edit().clear().apply();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PermisssionRequestActivity offline = Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get();
        // Offline, login is started at once, without any update check being stored.
        assertEquals(LoginActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("upgradeText"));
    }

    // ---- 2. Terms ----

    @Test
    public void termsAreAskedOnFirstStartOnlyAndExitClosesTheApp() throws Exception {
        LoginActivity login = launch(new Intent());
        fragment(login, "alertLawFragment").findViewById(R.id.law_agree_btn).performClick();
        // Agreeing stores lawAgree; the next launch asks no more.
        assertTrue(prefs().getBoolean("lawAgree", false));
        TestBackend.until(() -> login.getFragmentManager().findFragmentByTag("alertLawFragment") == null);
        assertNull(launch(new Intent()).getFragmentManager().findFragmentByTag("alertLawFragment"));

        prefs().edit().clear().apply();
        LoginActivity again = launch(new Intent());
        fragment(again, "alertLawFragment").findViewById(R.id.law_exit_btn).performClick();
        assertTrue(again.isFinishing());
        // The default is true, so this passes only if false was stored.
        assertFalse(prefs().getBoolean("lawAgree", true));
    }

    // ---- 3. Captcha ----

    @Test
    public void captchaImageIsShownAndTappingItLoadsANewOne() throws Exception {
        LoginActivity login = launch(new Intent());
        ImageView image = login.findViewById(R.id.captcha_img);
        TestBackend.until(() -> bitmap(image) != null);
        Bitmap first = bitmap(image);
        // Width as the captcha image comes from the backend.
        assertEquals(120, first.getWidth());
        String cookie = ApiClient.responseCookie;

        newCaptcha(() -> image.performClick());
        // Compared by identity: a new bitmap means the image was loaded again.
        TestBackend.until(() -> bitmap(image) != first);
        // Each new captcha comes with a new cookie.
        assertFalse(cookie.equals(ApiClient.responseCookie));
    }

    // ---- 4. Log in ----

    @Test
    public void logInOpensMainAndKeepsNickAndPoints() throws Exception {
        BackendServer server = TestBackend.server();
        server.addUser("t8login", "secret123", "Nick Eight", "t8login@example.com");
        server.creditPoints("t8login", 70);
        LoginActivity login = launch(new Intent());
        fill(login, "t8login", "secret123", server.captchaFor(ApiClient.responseCookie));
        login.findViewById(R.id.register_btn).performClick();

        TestBackend.started(login, MainActivity.class);
        assertTrue(login.isFinishing());
        // The backend keys the session to the account by the session cookie.
        assertEquals("t8login", server.loggedInAccount(ApiClient.sessionCookie));
        assertEquals(server.userNo("t8login"), AppConstants.userNo);
        SharedPreferences prefs = prefs();
        assertEquals(ApiClient.sessionCookie, prefs.getString("token", ""));
        assertEquals("Nick Eight", prefs.getString("nick", ""));
        assertEquals(70, prefs.getInt("point", 0));
        assertEquals("t8login", prefs.getString("account", ""));
        // The password is never kept on the device.
        assertFalse(prefs.contains("password"));
    }

    @Test
    public void wrongPasswordOrCaptchaShowsTheErrorAndANewCaptchaEmptyFieldSendsNothing() throws Exception {
        BackendServer server = TestBackend.server();
        LoginActivity login = launch(new Intent());
        String cookie = ApiClient.responseCookie;
        fill(login, "demo", "demo1234", "");
        login.findViewById(R.id.register_btn).performClick();
        // An empty captcha is caught before any request: the message shows at once.
        assertEquals(login.getString(R.string.setting_not_empty), message());
        ShadowLooper.idleMainLooper();
        // No new captcha was asked for, so no request was sent.
        assertEquals(cookie, ApiClient.responseCookie);

        fill(login, "demo", "wrong-password", server.captchaFor(cookie));
        newCaptcha(() -> login.findViewById(R.id.register_btn).performClick());
        TestBackend.until(() -> "Wrong account or password".equals(message()));
        // After a failed login the captcha field is emptied for the new captcha.
        assertEquals("", ((EditText) login.findViewById(R.id.captcha_edt)).getText().toString());

        fill(login, "demo", "demo1234", "0");
        newCaptcha(() -> login.findViewById(R.id.register_btn).performClick());
        TestBackend.until(() -> "Wrong captcha".equals(message()));

        // A reply that is not JSON reaches onLoginFail: the fixed "wrong account or password" dialog.
        String apiUrl = AppConstants.apiUrl;
        AppConstants.apiUrl = server.baseUrl() + "/page/eula";
        try {
            fill(login, "demo", "demo1234", server.captchaFor(ApiClient.responseCookie));
            login.findViewById(R.id.register_btn).performClick();
            TestBackend.until(() -> login.getString(R.string.dialog_account_pwd_wrong).equals(message()));
        } finally {
            // Restored in finally, so the later steps use the real API.
            AppConstants.apiUrl = apiUrl;
        }

        // The password goes in a POST body, not the URL; a request that gets no answer shows the network error.
        fill(login, "demo", "demo1234", "0");
        RecordedRequest sent = dropped(login, () -> login.findViewById(R.id.register_btn).performClick());
        assertEquals("POST", sent.getMethod());
        assertFalse(sent.getPath().contains("demo1234"));
        assertTrue(sent.getBody().readUtf8().contains("password=demo1234"));
    }

    // ---- 5. Auto-login ----

    @Test
    public void storedTokenSignsInAtTheNextStartARefusedOneShowsTheFailure() throws Exception {
        logIn(launch(new Intent()), "demo", "demo1234");
        String token = prefs().getString("token", "");
        prefs().edit().putBoolean("lawAgree", true).apply();
        // Clears what the first login left in memory, so only the stored token can sign in.
        ApiClient.sessionCookie = "";
        AppConstants.userNo = 0;

        LoginActivity login = launch(new Intent());
        TestBackend.started(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(token, ApiClient.sessionCookie);
        assertEquals(TestBackend.server().userNo("demo"), AppConstants.userNo);

        // A token the backend does not know.
        prefs().edit().putString("token", "sid=refused").apply();
        LoginActivity refused = launch(new Intent());
        TestBackend.until(() -> refused.getString(R.string.auto_login_fail).equals(message()));
        // A refused token opens nothing; the login screen stays.
        assertNull(shadowOf(refused).getNextStartedActivity());

        // No answer at all: the "logging in" dialog closes, and the login screen stays.
        TestBackend.unanswered(() -> {
            LoginActivity unanswered = launch(new Intent());
            TestBackend.until(() -> !unanswered.progressDialog.isShowing());
            return null;
        });
    }

    // ---- 6. Sign up ----

    @Test
    public void signUpWithACheckedCouponFillsTheLoginFields() throws Exception {
        BackendServer server = TestBackend.server();
        LoginActivity login = launch(new Intent());
        // The sign-up form loads a captcha of its own.
        String captcha = newCaptcha(() -> login.findViewById(R.id.sign_up_btn).performClick());
        View form = fragment(login, "registerFragment");
        type(form, R.id.nick_edit_text, "Newcomer");
        type(form, R.id.account_edit_text, "t8new");
        type(form, R.id.password_edit_text, "password8");
        type(form, R.id.password_edit_text_again, "password8");
        type(form, R.id.email_edit_text, "t8new@example.com");
        type(form, R.id.captcha_edt, captcha);
        type(form, R.id.coupon_edit_text, "WELCOME100");
        form.findViewById(R.id.register_coupon_check).performClick();
        TestBackend.until(() -> login.getString(R.string.register_coupon_ok).equals(message()));
        // A checked coupon can no longer be edited.
        assertFalse(form.findViewById(R.id.coupon_edit_text).isFocusable());
        // Without this box ticked, sign up shows login_confirm_ur18.
        form.findViewById(R.id.reg_checkbox).performClick();
        form.findViewById(R.id.register_btn).performClick();

        TestBackend.until(() -> "t8new".equals(((EditText) login.findViewById(R.id.account_edit_text)).getText().toString()));
        assertEquals("password8", ((EditText) login.findViewById(R.id.password_edit_text)).getText().toString());
        assertEquals(login.getString(R.string.login_your_account), message());
        // The coupon's 100 points are credited to the new account.
        assertEquals(100, server.points("t8new"));
        TestBackend.until(() -> login.getFragmentManager().findFragmentByTag("registerFragment") == null);
    }

    @Test
    public void signUpChecksTermsCouponAndFieldsAndATakenAccountGetsANewCaptcha() throws Exception {
        LoginActivity login = launch(new Intent());
        String captcha = newCaptcha(() -> login.findViewById(R.id.sign_up_btn).performClick());
        View form = fragment(login, "registerFragment");
        form.findViewById(R.id.register_btn).performClick();
        // Terms are checked before anything else.
        assertEquals(login.getString(R.string.login_confirm_ur18), message());

        form.findViewById(R.id.reg_checkbox).performClick();
        type(form, R.id.coupon_edit_text, "NOSUCHCOUPON");
        form.findViewById(R.id.register_btn).performClick();
        // A coupon typed but not checked blocks sign up.
        assertEquals(login.getString(R.string.register_coupon_need_check), message());
        form.findViewById(R.id.register_coupon_check).performClick();
        TestBackend.until(() -> login.getString(R.string.register_coupon_error).equals(message()));

        // A blank account, short and differing passwords, a bad mail and no nick: each shows its
        // own error.
        type(form, R.id.account_edit_text, "  ");
        type(form, R.id.password_edit_text, "short");
        type(form, R.id.password_edit_text_again, "shorter");
        type(form, R.id.email_edit_text, "not-an-email");
        form.findViewById(R.id.register_btn).performClick();
        for (int id : new int[]{R.id.account_err_msg, R.id.password_err_msg, R.id.password1_err_msg, R.id.email_err_msg, R.id.nick_err_msg}) {
            assertEquals(View.VISIBLE, form.findViewById(id).getVisibility());
        }
        // Field errors show in the form; no new dialog replaces the coupon error.
        assertEquals(login.getString(R.string.register_coupon_error), message());

        type(form, R.id.nick_edit_text, "Another demo");
        type(form, R.id.account_edit_text, "demo");
        type(form, R.id.password_edit_text, "password8");
        type(form, R.id.password_edit_text_again, "password8");
        type(form, R.id.email_edit_text, "another@example.com");
        type(form, R.id.captcha_edt, captcha);
        // A taken account is refused and a new captcha loads.
        newCaptcha(() -> form.findViewById(R.id.register_btn).performClick());
        TestBackend.until(() -> "This account is taken".equals(message()));

        // Even with the last captcha the form sends the request when the fields are valid.
        RecordedRequest sent = dropped(login, () -> form.findViewById(R.id.register_btn).performClick());
        assertEquals("POST", sent.getMethod());
        assertFalse(sent.getPath().contains("password8"));
        assertTrue(sent.getBody().readUtf8().contains("password=password8"));
    }

    // ---- 7. Forgotten password ----

    @Test
    public void forgottenPasswordSendsTheMailAndAnUnknownAccountIsRefused() throws Exception {
        BackendServer server = TestBackend.server();
        // Counted before, as earlier tests may have sent mails.
        int mails = server.mails().size();
        LoginActivity login = launch(new Intent());
        String captcha = newCaptcha(() -> login.findViewById(R.id.forget_btn).performClick());
        View form = fragment(login, "forgetPwdFragment");
        // The account is left empty and the mail has no "@": both show errors.
        type(form, R.id.email_edit_text, "nobody");
        form.findViewById(R.id.register_btn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.account_err_msg).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.email_err_msg).getVisibility());

        type(form, R.id.account_edit_text, "nobody");
        type(form, R.id.email_edit_text, "nobody@example.com");
        type(form, R.id.captcha_edt, captcha);
        // The captcha that comes with the refusal is kept for the valid try below.
        String next = newCaptcha(() -> form.findViewById(R.id.register_btn).performClick());
        TestBackend.until(() -> "Account and e-mail do not match".equals(message()));
        // With no answer the network error shows; nothing from it is kept.
        dropped(login, () -> form.findViewById(R.id.register_btn).performClick());

        type(form, R.id.account_edit_text, "demo");
        type(form, R.id.email_edit_text, "demo@example.com");
        type(form, R.id.captcha_edt, next);
        form.findViewById(R.id.register_btn).performClick();
        TestBackend.until(() -> login.getString(R.string.login_email_receive).equals(message()));
        // Exactly one mail for the matching account.
        assertEquals(mails + 1, server.mails().size());
        TestBackend.until(() -> login.getFragmentManager().findFragmentByTag("forgetPwdFragment") == null);
    }

    // ---- 9. Notification extras ----

    @Test
    public void notificationExtrasReachMainAfterLogin() throws Exception {
        Intent tap = new Intent().putExtra("streameronline", "{\"puber_id\":\"1001\"}")
                .putExtra("streamersms", "{\"puber_id\":\"1001\",\"no\":\"1001\"}")
                .putExtra("streamerservice", "1").putExtra("streameradmin", "1");
        // Main gets every extra the tap brought, unchanged.
        assertExtras(tap, logIn(launch(tap), "demo", "demo1234"));
    }

    // ---- helpers ----

    /** The launcher as a tap starts it; waits for the login screen it opens and that screen's captcha. */
    static LoginActivity launch(Intent tap) throws Exception {
        PermisssionRequestActivity splash = Robolectric.buildActivity(PermisssionRequestActivity.class, tap).setup().get();
        Intent next = TestBackend.started(splash, LoginActivity.class);
        // An array, as the lambda can only write to an effectively final holder.
        final LoginActivity[] login = new LoginActivity[1];
        // The login screen asks for a captcha as it is built; the wait covers that.
        newCaptcha(() -> login[0] = Robolectric.buildActivity(LoginActivity.class, next).setup().get());
        return login[0];
    }

    /** Runs the action and waits for the new captcha cookie it brings; returns that captcha's text. */
    static String newCaptcha(Runnable action) throws Exception {
        String old = ApiClient.responseCookie;
        action.run();
        // The new cookie alone is not enough: the backend must also know its captcha.
        TestBackend.until(() -> !old.equals(ApiClient.responseCookie) && TestBackend.server().captchaFor(ApiClient.responseCookie) != null);
        return TestBackend.server().captchaFor(ApiClient.responseCookie);
    }

    /** The tap with the API answering nothing: the network error shows, no progress dialog is left; the request sent. */
    static RecordedRequest dropped(Activity screen, Callable<?> tap) throws Exception {
        return TestBackend.unanswered(() -> {
            tap.call();
            TestBackend.until(() -> screen.getString(R.string.network_disconnect_title).equals(message()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // No progress dialog may still be showing after the failure.
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }
            return null;
        });
    }

    /** The view of a platform DialogFragment shown with this tag, once it is shown. */
    static View fragment(Activity activity, String tag) throws Exception {
        TestBackend.until(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The message of the dialog shown last, or null. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null for a dialog without a platform message view.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("darkforest", Context.MODE_PRIVATE);
    }

    /** Logs in through the login screen's fields; returns the intent it started MainActivity with. */
    static Intent logIn(LoginActivity login, String account, String password) throws Exception {
        fill(login, account, password, TestBackend.server().captchaFor(ApiClient.responseCookie));
        login.findViewById(R.id.register_btn).performClick();
        return TestBackend.started(login, MainActivity.class);
    }

    /** The class names (or actions) of the activities started since last asked; drains them. */
    static List<String> startedClasses(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // An intent without a component is listed by its action, e.g. a download's
            // ACTION_VIEW.
            names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    private static void fill(LoginActivity login, String account, String password, String captcha) {
        View root = login.findViewById(android.R.id.content);
        type(root, R.id.account_edit_text, account);
        type(root, R.id.password_edit_text, password);
        type(root, R.id.captcha_edt, captcha);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static Bitmap bitmap(ImageView image) {
        // Null until a bitmap has been set.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static void assertExtras(Intent tap, Intent main) {
        for (String key : new String[]{"streameronline", "streamersms", "streamerservice", "streameradmin"}) {
            // The key names the failing extra in the assertion message.
            assertEquals(key, tap.getStringExtra(key), main.getStringExtra(key));
        }
    }
}
