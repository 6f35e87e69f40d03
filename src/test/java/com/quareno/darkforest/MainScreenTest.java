package com.quareno.darkforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.quareno.darkforest.activity.AdminMessageActivity;
import com.quareno.darkforest.activity.FestivalActivity;
import com.quareno.darkforest.activity.LoginActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.MessageDetailActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.ServiceMessageActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;
import com.quareno.darkforest.services.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import config.AppConstants;
import darkforest.api.ApiClient;
import data.StreamerItem;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Issue 9: the main screen's four tabs, push, the room's error dialog, back, festival themes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The seven streamers the server's first page holds. Grid waits compare against ALL.size(),
     * and page 2 is expected to be empty.
     */
    private static final List<String> ALL = List.of("Luna", "Mira", "Nova", "Iris", "Sora", "Yuki", "Rin");
    /**
     * This counter keeps two accounts made within one run distinct even when their nanoTime
     * remainders match.
     */
    private static int accounts;

    /** The splash first (the app's classes call it all along), then the login screen: the intent for the main screen. */
    static Intent signIn(String account) throws Exception {
        // The server must be up before the splash, which calls it straight away.
        TestBackend.server();
        TestBackend.started(Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get(), LoginActivity.class);
        // The password must match the one signedIn registers with addUser.
        return TestBackend.signIn(account, "secret123");
    }

    /** A new account, signed in through the login screen; the main screen it opens, its grid filled. */
    static ActivityController<MainActivity> signedIn(String account) throws Exception {
        TestBackend.server().addUser(account, "secret123", "Nick " + account, account + "@example.com");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, signIn(account)).setup();
        // Waiting for all seven cards means the first list load has landed, so its loading dialog
        // is closed before the test acts.
        TestBackend.until(() -> nicks(c.get()).size() == ALL.size());
        // This clears the intents started during sign-in, so a later started() call sees only what
        // the test itself triggers.
        drainStarted();
        return c;
    }

    static String newAccount() {
        // For example "main48213x3": five digits at most from the clock, then the per-run count.
        return "main" + System.nanoTime() % 100000 + "x" + (++accounts);
    }

    /** The streamer nicks the grid shows (banners left out). */
    static List<String> nicks(MainActivity main) {
        GridView grid = main.findViewById(R.id.streamer_grid);
        List<String> nicks = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Banner rows share the adapter with the cards but are not StreamerItem, so they are
            // skipped.
            if (grid.getAdapter().getItem(i) instanceof StreamerItem) {
                nicks.add(((StreamerItem) grid.getAdapter().getItem(i)).getNick());
            }
        }
        return nicks;
    }

    /** The state label on a streamer's card, or null while the card is not there. */
    static String state(MainActivity main, String nick) {
        if (!nicks(main).contains(nick)) {
            return null;
        }
        TextView state = card(main, nick).findViewById(R.id.streamer_item_state);
        // An empty string means the card is there with its label hidden. This is kept apart from
        // null, which means there is no card.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    static View card(MainActivity main, String nick) {
        GridView grid = main.findViewById(R.id.streamer_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof StreamerItem && ((StreamerItem) item).getNick().equals(nick)) {
                // With no view to reuse, the adapter builds the card afresh. This works whether or
                // not the grid has laid out position i, and clicks reach the listeners the adapter
                // sets.
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        // Failing here makes a missing card an assertion error, not a NullPointerException in the
        // caller.
        throw new AssertionError("no card " + nick);
    }

    static View tab(MainActivity main, int position) throws Exception {
        List<View> tabs = new ArrayList<>();
        // The tab class belongs to the bottom-navigation library, so it is looked up by name. The
        // tabs come back in layout order: 0 is the grid, 1 followed, 2 messages, 3 my page.
        find(main.findViewById(R.id.bnve), Class.forName("com.ashokvarma.bottomnavigation.BottomNavigationTab"), tabs);
        return tabs.get(position);
    }

    /** The text of a tab's badge while it shows, else null. */
    static String badge(MainActivity main, int position) throws Exception {
        List<View> badges = new ArrayList<>();
        find(tab(main, position), Class.forName("com.ashokvarma.bottomnavigation.BadgeTextView"), badges);
        TextView badge = (TextView) badges.get(0);
        // A badge can be hidden by scaling it to 0 while it is still shown, so both checks are
        // needed.
        return badge.isShown() && badge.getScaleX() > 0 ? badge.getText().toString() : null;
    }

    /**
     * This is a depth-first walk that adds a view before its children. Matches therefore come in
     * layout order, which texts() and the "New"-before-item check rely on.
     */
    static void find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static void search(MainActivity main, String text) {
        EditText box = main.findViewById(R.id.etSearch);
        box.setText(text);
        // This runs the same search the keyboard's search key does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The shown androidx AlertDialog with this message, or null. */
    static AlertDialog dialog(String message) {
        // ShadowDialog keeps dismissed dialogs in its list too, so each one is checked for still
        // showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView text = d.findViewById(android.R.id.message);
                if (text != null && text.getText().toString().equals(message)) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    static void click(String message, int button) {
        // This throws NullPointerException when no shown dialog has the message. Idling the main
        // looper lets the work the click posts run before the caller goes on.
        dialog(message).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The empty body is intended: the loop only pops queued intents until none are left.
     */
    static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    static Intent started(Class<?> type) throws Exception {
        return TestBackend.started(MainActivity.instance, type);
    }

    /** A request to the server's API as the signed-in app would send it (its session cookie). */
    static JSONObject api(String query) throws Exception {
        // The request goes through the cookie of the app's current session, so the server treats
        // it as coming from the signed-in account.
        Request request = new Request.Builder().url(TestBackend.server().baseUrl() + "/api?" + query)
                .header("cookie", ApiClient.sessionCookie).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The whole body is read and parsed. A reply that is not a JSON object throws
            // JSONException.
            return new JSONObject(response.body().string());
        }
    }

    /** A tap whose list load gets no answer (a network error) closes the loading dialog all the same. */
    static void unansweredLoadCloses(MainActivity main, Callable<?> tap) throws Exception {
        TestBackend.unanswered(() -> {
            tap.call();
            // Only the dialog's closing is awaited, since an unanswered load changes no list.
            TestBackend.until(() -> !main.progressDialog.isShowing());
            return null;
        });
    }

    @Test
    public void streamerGridPagesRefreshesAndShowsBanners() throws Exception {
        // With the banner set, the grid gains three items besides the seven cards, and the
        // banner's view sits at index 2.
        TestBackend.server().setBanner(3, "<b>Tonight</b> only");
        try {
            MainActivity main = signedIn(newAccount()).get();
            GridView grid = main.findViewById(R.id.streamer_grid);
            TestBackend.until(() -> grid.getAdapter().getCount() == 3 + ALL.size());
            TextView banner = grid.getAdapter().getView(2, null, grid).findViewById(R.id.banner_content);
            // The markup is rendered, not shown as text, so the label reads without the tags.
            assertEquals("Tonight only", banner.getText().toString());
            assertTrue(nicks(main).containsAll(ALL));

            main.findViewById(R.id.page_control_right).performClick();
            // Page 2 has no streamers. Waiting for the dialog to close keeps its reply from
            // landing after the next click.
            TestBackend.until(() -> nicks(main).isEmpty() && !main.progressDialog.isShowing());
            main.findViewById(R.id.page_control_left).performClick();
            TestBackend.until(() -> nicks(main).size() == ALL.size());
            // Paging left from page 1 loads nothing and shows the no-previous-page text instead.
            main.findViewById(R.id.page_control_left).performClick();
            TestBackend.until(() -> TestBackend.texts(main).contains(string(R.string.no_previous_page)));

            // Iris (1004) rests; once she opens a room, the refresh icon and the pull show it.
            TestBackend.server().setRoomState(1004, 8);
            main.findViewById(R.id.contril_page_refresh).performClick();
            TestBackend.until(() -> string(R.string.mode_free).equals(state(main, "Iris")));
            TestBackend.server().setRoomState(1004, 0);
            SwipeRefreshLayout pull = main.findViewById(R.id.productsRefreshLayout);
            // A pull has no public trigger, so the private listener is read by reflection. This
            // breaks if the library renames mListener.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
            TestBackend.until(() -> string(R.string.home_rest).equals(state(main, "Iris")));
            unansweredLoadCloses(main, () -> main.findViewById(R.id.contril_page_refresh).performClick());
        } finally {
            // The server outlives this test, so the banner and room state are reset even when an
            // assertion fails.
            TestBackend.server().setBanner(3, "");
            TestBackend.server().setRoomState(1004, 0);
        }
    }

    @Test
    public void searchFiltersByNameFlagsAndTags() throws Exception {
        MainActivity main = signedIn(newAccount()).get();
        // A hardware Enter (key down, then up) searches once: the one loading dialog closes with the answer.
        EditText box = main.findViewById(R.id.etSearch);
        box.setText("lun");
        // Only dialogs shown after this count belong to the Enter search below.
        int dialogs = ShadowDialog.getShownDialogs().size();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestBackend.until(() -> nicks(main).equals(List.of("Luna")) && !main.progressDialog.isShowing());
        // Every dialog the search opened must be closed by now. One still showing would mean a
        // second load whose dialog was not closed.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d.isShowing());
        }

        // Each filter word becomes its flag: mic, toy, quality, mobile, video.
        String[][] words = {{"microphone", "Luna", "Nova", "Sora", "Iris"}, {"lush", "Luna", "Sora"},
                {"hd", "Luna", "Mira", "Sora", "Yuki", "Iris"}, {"mobile", "Mira", "Sora", "Rin"},
                {"video", "Luna", "Nova", "Iris", "Yuki", "Rin"}};
        for (String[] word : words) {
            search(main, word[0]);
            // Entry 0 is the search word. The rest are the nicks it should find.
            List<String> expected = new ArrayList<>(List.of(word).subList(1, word.length));
            // The grid's order is not checked, so both lists are sorted before comparing.
            Collections.sort(expected);
            TestBackend.until(() -> {
                List<String> shown = new ArrayList<>(nicks(main));
                Collections.sort(shown);
                return shown.equals(expected);
            });
        }

        // A card's toy badge searches by that tag and names it in the box.
        card(main, "Luna").findViewById(R.id.streamer_item_toy).performClick();
        TestBackend.until(() -> nicks(main).size() == 2 && nicks(main).containsAll(List.of("Luna", "Sora")));
        // The toy badge writes its tag into the search box, in the same words as the typed filter.
        assertEquals("lush", ((EditText) main.findViewById(R.id.etSearch)).getText().toString());
        unansweredLoadCloses(main, () -> card(main, "Luna").findViewById(R.id.streamer_item_toy).performClick());

        // Clearing loads the whole list (twice: the emptied box, then the clear button's own search), so it comes last;
        // from page 2 it goes back to page 1, so there is no page before it.
        main.findViewById(R.id.page_control_right).performClick();
        TestBackend.until(() -> nicks(main).isEmpty() && !main.progressDialog.isShowing());
        main.findViewById(R.id.clean_etsearch).performClick();
        TestBackend.until(() -> nicks(main).size() == ALL.size());
        assertEquals("", ((EditText) main.findViewById(R.id.etSearch)).getText().toString());
        main.findViewById(R.id.page_control_left).performClick();
        TestBackend.until(() -> TestBackend.texts(main).contains(string(R.string.no_previous_page)));
    }

    @Test
    public void followedTabShowsOnlyTheFollowed() throws Exception {
        String account = newAccount();
        MainActivity main = signedIn(account).get();
        // Following goes straight to the API as this account, so only the followed tab's load is
        // under test.
        api("code=9&ml=1003&favorites=1");
        api("code=9&ml=1006&favorites=1");
        tab(main, 1).performClick();
        TestBackend.until(() -> nicks(main).size() == 2 && nicks(main).containsAll(List.of("Nova", "Yuki")));
        // The followed list has no pages, so the paging panel is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.page_control_panel).getVisibility());
        tab(main, 0).performClick();
        TestBackend.until(() -> nicks(main).size() == ALL.size());
        unansweredLoadCloses(main, () -> tab(main, 1).performClick());
    }

    @Test
    public void messagesTabListsConversationsWithUnreadCounts() throws Exception {
        String account = newAccount();
        // The messages are sent before the main screen opens, so its first load already counts
        // them. signedIn is not used here because it waits on the grid, not the badge.
        TestBackend.server().addUser(account, "secret123", "Nick", account + "@example.com");
        TestBackend.server().streamerMessage(1002, account, "Hello there");
        TestBackend.server().streamerMessage(1002, account, "Come to my room");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(account)).setup().get();
        // The unread count of every conversation lands on the messages tab's badge.
        TestBackend.until(() -> "2".equals(badge(main, 2)));

        tab(main, 2).performClick();
        RecyclerView list = main.findViewById(R.id.message_recycle);
        // The adapter count and the child count are both awaited, so row 0 is laid out before it
        // is read.
        TestBackend.until(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Mira", ((TextView) row.findViewById(R.id.message_sender)).getText().toString());
        assertEquals("Come to my room", ((TextView) row.findViewById(R.id.message_content)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.message_unread)).getText().toString());
        // Opening the conversation list clears the tab's badge.
        TestBackend.until(() -> badge(main, 2) == null);
        tab(main, 0).performClick();
        TestBackend.until(() -> nicks(main).size() == ALL.size() && !main.progressDialog.isShowing());
        unansweredLoadCloses(main, () -> tab(main, 2).performClick());
    }

    @Test
    public void myPageShowsTheAccountAndItsPoints() throws Exception {
        String account = newAccount();
        MainActivity main = signedIn(account).get();
        // The points are credited after sign-in, so the value shown must come from the load made
        // when my page opens.
        TestBackend.server().creditPoints(account, 250);
        tab(main, 3).performClick();
        TestBackend.until(() -> TestBackend.texts(main).containsAll(List.of("Nick " + account, "250")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.scroll_mypage).getVisibility());
    }

    @Test
    public void announcementsMarkTheNewAndCanBeSilenced() throws Exception {
        MainActivity main = signedIn(newAccount()).get();
        // Unread news: the mark on my page, the dialog at start with every item marked "New".
        TestBackend.until(() -> main.getFragmentManager().findFragmentByTag("announcementFragment") != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ann_not_read).getVisibility());
        assertEquals("N", badge(main, 3));
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("announcementFragment");
        TestBackend.until(() -> texts(dialog.getView()).contains("Welcome to Dark Forest."));
        assertTrue(texts(dialog.getView()).contains("New"));
        ((android.widget.CheckBox) dialog.getView().findViewById(R.id.hint_again)).setChecked(true);
        dialog.getView().findViewById(R.id.confirm).performClick();
        TestBackend.until(() -> main.getFragmentManager().findFragmentByTag("announcementFragment") == null);

        // Read and silenced: no dialog, no mark; a newer item brings back the mark but not the dialog.
        TestBackend.server().addNews("A new room opens tonight.");
        // No intent is passed: the screen runs on the session stored by the sign-in above.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.until(() -> again.findViewById(R.id.ann_not_read).getVisibility() == View.VISIBLE);
        assertNull(again.getFragmentManager().findFragmentByTag("announcementFragment"));
        tab(again, 3).performClick();
        again.findViewById(R.id.member_announcement_panel).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.ann_not_read).getVisibility());
        TestBackend.until(() -> again.getFragmentManager().findFragmentByTag("announcementFragment") != null
                && texts(((DialogFragment) again.getFragmentManager().findFragmentByTag("announcementFragment")).getView())
                .contains("A new room opens tonight."));
        List<String> shown = texts(((DialogFragment) again.getFragmentManager().findFragmentByTag("announcementFragment")).getView());
        // "New" is the text view just before its item, which relies on find() keeping layout
        // order.
        assertEquals("New", shown.get(shown.indexOf("A new room opens tonight.") - 1));
        assertFalse(shown.get(shown.indexOf("Welcome to Dark Forest.") - 1).equals("New"));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        find(view, TextView.class, views);
        for (View v : views) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    @Test
    public void pushTokenAndNotifySwitchReachTheServer() throws Exception {
        MainActivity main = signedIn(newAccount()).get();
        NotificationManager system = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // First run: asked once; "cancel" sends this install's token with push off.
        TestBackend.until(() -> dialog(string(R.string.ask_use_notify)) != null);
        // Any value other than 0 or 1 works here; -1 keeps a stale answer from passing the next
        // wait.
        ApiClient.pushState = -1; // no answer yet: each wait below sees its own reply land
        click(string(R.string.ask_use_notify), AlertDialog.BUTTON_NEGATIVE);
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The answer reaches the toggle too before the switch is tapped (it would uncheck it late).
        TestBackend.until(() -> api("code=9999&id=" + token).getInt("push") == 0 && ApiClient.pushState == 0);

        tab(main, 3).performClick();
        View panel = main.findViewById(R.id.mypage_notify_panel);
        android.widget.ToggleButton toggle = main.findViewById(R.id.notify_toggle);
        // With notifications blocked by the system, the panel opens the system's notification
        // settings and leaves the toggle off.
        shadowOf(system).setNotificationsEnabled(false);
        panel.performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(toggle.isChecked());
        shadowOf(system).setNotificationsEnabled(true);
        panel.performClick();
        assertTrue(toggle.isChecked());
        TestBackend.until(() -> api("code=9999&id=" + token).getInt("push") == 1 && ApiClient.pushState == 1);
        panel.performClick();
        TestBackend.until(() -> api("code=9999&id=" + token).getInt("push") == 0 && ApiClient.pushState == 0);
        // This is reset again so the next screen's re-send must set pushState itself.
        ApiClient.pushState = -1;

        // Answered: the next main screen does not ask, it re-sends the stored choice.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.until(() -> ApiClient.pushState == 0 && !((android.widget.ToggleButton) again.findViewById(R.id.notify_toggle)).isChecked());
        assertNull(dialog(string(R.string.ask_use_notify)));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        String account = newAccount();
        MainActivity main = signedIn(account).get();
        String cookie = ApiClient.sessionCookie;
        assertEquals(account, TestBackend.server().loggedInAccount(cookie));
        tab(main, 3).performClick();
        main.findViewById(R.id.mypage_logout_panel).performClick();
        click(string(R.string.setting_isLogout), AlertDialog.BUTTON_POSITIVE);
        started(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertNull(TestBackend.server().loggedInAccount(cookie));
        assertFalse(main.getSharedPreferences("darkforest", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void tappingAPushOpensTheScreenItNames() throws Exception {
        MainActivity main = signedIn(newAccount()).get();
        main.getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putBoolean("lawAgree", true).apply();
        NotificationManager system = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Object[][] pushes = {{"streameronline", "{\"puber_id\":\"1003\"}", StreamerMainActivity.class},
                {"streamersms", "{\"puber_id\":\"1002\",\"no\":\"1002\"}", MessageDetailActivity.class},
                {"streameradmin", "{}", AdminMessageActivity.class}, {"streamerservice", "{}", ServiceMessageActivity.class}};
        for (Object[] push : pushes) {
            // The count taken before the push is where the new notification lands in the shadow's
            // list.
            int before = shadowOf(system).getAllNotifications().size();
            service.onMessageReceived(new RemoteMessage(java.util.Map.of("title", "Dark Forest", "body", "News for you",
                    (String) push[0], (String) push[1])));
            assertEquals(before + 1, shadowOf(system).getAllNotifications().size());
            android.app.Notification posted = shadowOf(system).getAllNotifications().get(before);
            assertEquals("News for you", shadowOf(posted).getContentText().toString());

            // The tap: the splash, then the login screen (signed in already), then the main screen.
            drainStarted();
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            Activity splash = Robolectric.buildActivity(PermisssionRequestActivity.class, tap).setup().get();
            Activity login = Robolectric.buildActivity(LoginActivity.class, TestBackend.started(splash, LoginActivity.class)).setup().get();
            Intent toMain = TestBackend.started(login, MainActivity.class);
            Robolectric.buildActivity(MainActivity.class, toMain).setup();
            Intent opened = started((Class<?>) push[2]);
            // Only the online push carries an id that is checked on the opened intent.
            if (push[0].equals("streameronline")) {
                assertEquals("1003", opened.getStringExtra("selectSteamerId"));
            }
        }
    }

    @Test
    public void returningFromAFailedRoomShowsItsDialog() throws Exception {
        ActivityController<MainActivity> c = signedIn(newAccount());
        card(c.get(), "Mira").performClick();
        ActivityController<StreamerMainActivity> page = Robolectric.buildActivity(StreamerMainActivity.class,
                started(StreamerMainActivity.class)).setup();
        // This stops the main screen the way opening the room does.
        c.pause().stop();
        // What the room writes when the server closes its socket (StreamRoomActivity.onClosing).
        AppConstants.pendingDialogType = 2;
        AppConstants.pendingDialogMessage = "Entered the room elsewhere";
        AppConstants.errorCode = 2;
        AppConstants.errorMessage = "Entered the room elsewhere";
        // Back on the streamer page the room was opened from: its reason, once.
        page.pause().stop().restart().start().resume();
        TestBackend.until(() -> dialog("Entered the room elsewhere") != null);
        click("Entered the room elsewhere", AlertDialog.BUTTON_POSITIVE);
        page.pause().stop().destroy();
        // Then the main screen reloads its list and drops the code without a second dialog.
        c.restart().start().resume();
        // The reload starts as soon as the screen resumes, so the loading dialog is up before any
        // reply.
        assertTrue(c.get().progressDialog.isShowing());
        TestBackend.until(() -> !c.get().progressDialog.isShowing() && nicks(c.get()).size() == ALL.size());
        assertEquals(0, AppConstants.errorCode);
        assertEquals(0, AppConstants.pendingDialogType);
        assertNull(dialog("Entered the room elsewhere"));

        // The codes the main screen has a dialog of its own for (5 no points, 8 data, 9/10 emulator).
        AppConstants.errorCode = 5;
        // Coming back again with code 5 shows the main screen's own dialog and clears the code.
        c.pause().stop().restart().start().resume();
        TestBackend.until(() -> dialog(string(R.string.dialog_charge_fail)) != null);
        assertEquals(0, AppConstants.errorCode);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = signedIn(newAccount()).get();
        main.onBackPressed();
        click(string(R.string.dialog_question), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        click(string(R.string.dialog_question), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void festivalChoiceRestartsTheMainScreenThemed() throws Exception {
        MainActivity plain = signedIn(newAccount()).get();
        assertEquals(R.drawable.arrow_left_gray, drawable(plain, R.id.page_control_left));

        FestivalActivity festival = Robolectric.buildActivity(FestivalActivity.class).setup().get();
        assertEquals("無活動", ((TextView) festival.findViewById(R.id.now_festival)).getText().toString());
        festival.findViewById(R.id.christmas_btn).performClick();
        assertEquals("christmas", festival.getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("festival", ""));
        Intent restart = TestBackend.started(festival, MainActivity.class);
        // The flags must equal exactly these two. These flags start the main screen anew, with no
        // earlier screen left under it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // The christmas screen draws its own arrows, gray on page 1 and dark after it.
        MainActivity themed = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.drawable.left_arrow_gray, drawable(themed, R.id.page_control_left));
        // Each screen's loads land within this test (a reply closes the newest main screen's dialog).
        TestBackend.until(() -> nicks(themed).size() == ALL.size());
        themed.findViewById(R.id.page_control_right).performClick();
        // The arrow turns dark as soon as the page changes, before the page-2 load lands.
        assertEquals(R.drawable.left_arrow_black, drawable(themed, R.id.page_control_left));
        TestBackend.until(() -> nicks(themed).isEmpty() && !themed.progressDialog.isShowing());

        FestivalActivity again = Robolectric.buildActivity(FestivalActivity.class).setup().get();
        assertEquals("聖誕節", ((TextView) again.findViewById(R.id.now_festival)).getText().toString());
        // The default choice restores the plain arrows on the main screen it restarts.
        again.findViewById(R.id.default_btn).performClick();
        MainActivity back = Robolectric.buildActivity(MainActivity.class, TestBackend.started(again, MainActivity.class)).setup().get();
        assertEquals(R.drawable.arrow_left_gray, drawable(back, R.id.page_control_left));
        TestBackend.until(() -> nicks(back).size() == ALL.size());
    }

    static int drawable(Activity activity, int imageView) {
        // This gives the resource id the image's drawable was loaded from, so themes are compared
        // by resource id, not by pixels.
        return shadowOf(((android.widget.ImageView) activity.findViewById(imageView)).getDrawable()).getCreatedFromResId();
    }
}
