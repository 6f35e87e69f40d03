package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.server;
import static com.quareno.darkforest.TestBackend.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.StreamRoomActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import config.AppConstants;
import data.ChatMessage;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Helpers of the stream room tests. A new account enters a room from the streamer page (its "go live"
 * button and the enter dialog), the backend replacement answering; sockets of the test's own play the
 * streamer and other viewers. A phone-sized screen: the watermark moves within the width less 280 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public abstract class RoomTestBase {
    /**
     * Counts the accounts made in this run; with the clock tail in enter() it keeps account names
     * apart between tests and between runs.
     */
    static int accounts;
    String account;
    int myNo;
    ActivityController<StreamerMainActivity> page;
    ActivityController<StreamRoomActivity> room;
    final List<Peer> peers = new ArrayList<>();

    @Before
    public void sounds() {
        // Robolectric plays no media: every sound file counts as a playable one, ten minutes long.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void leave() throws Exception {
        // Put back after every test, so a free chat length a test set does not carry into the
        // next.
        server().setFreeChatSeconds(600);
        for (Peer p : peers) {
            // 1000 is the WebSocket close code for a normal closure.
            p.ws.close(1000, null);
            if (p.streamer > 0) {
                // The streamer's socket closing rests the room: open it again for the next test.
                Thread.sleep(100);
                server().setRoomState(p.streamer, p.mode);
            }
        }
        // Null when a test failed before enter() built the room.
        if (room != null) {
            // Runs the lifecycle in the platform's order, so the room's pause and stop steps run
            // before it is destroyed.
            room.pause().stop().destroy();
        }
    }

    /** A new account with these points signs in, opens the streamer's page and enters the room. */
    StreamRoomActivity enter(int streamerId, int points) throws Exception {
        server();
        // E.g. the third account at a clock tail of 12345 is "room3n12345"; it is used as login,
        // nick and mail name alike.
        account = "room" + (++accounts) + "n" + System.nanoTime() % 100000;
        myNo = server().addUser(account, "pass1234", account, account + "@example.com");
        server().creditPoints(account, points);
        // The launcher runs first, as when the app starts, before any sign-in or page.
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        TestBackend.signIn(account, "pass1234");
        AppConstants.liveRoomUrl = ""; // set again once this page's profile has come
        page = Robolectric.buildActivity(StreamerMainActivity.class, new Intent().putExtra("selectSteamerId", "" + streamerId)).setup();
        // Waits for this page's own value: the blank set above cannot match, so an earlier page's
        // address is never taken.
        until(() -> AppConstants.liveRoomUrl.endsWith(server().port() + "/liveroom"));
        page.get().findViewById(R.id.streamer_go_stream).performClick();
        // The enter dialog the button opens; its positive button starts the room.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric starts no activity by itself: the room is built below from the intent the
        // page asked to start.
        Intent intent = TestBackend.started(page.get(), StreamRoomActivity.class);
        // The room reads the battery state, which a device always has.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Built only after the battery broadcast above, so the room finds it when it starts.
        room = Robolectric.buildActivity(StreamRoomActivity.class, intent).setup();
        // Returns once the room lists this account's nick, so callers can act in the room at once.
        until(() -> StreamRoomActivity.nickToUuid.containsKey(account));
        return room.get();
    }

    /** The alert the streamer page shows when it comes back from the room. */
    String pageAlert() throws Exception {
        // Pausing and resuming the page makes it come back from the room, which shows the alert.
        page.pause().resume();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The chat lines as shown (HTML to text, spaces folded). */
    static List<String> chat() {
        List<String> lines = new ArrayList<>();
        // Iterates a copy, so lines added to the room's list meanwhile do not upset the loop.
        for (Object m : new ArrayList<Object>(StreamRoomActivity.chatMessages)) {
            // E.g. "<b>Ann</b>\n  joined " becomes "Ann joined".
            lines.add(Html.fromHtml(((ChatMessage) m).getContent()).toString().replaceAll("\\s+", " ").trim());
        }
        return lines;
    }

    static void untilChat(String part) throws Exception {
        try {
            until(() -> chat().stream().anyMatch(l -> l.contains(part)));
        } catch (AssertionError e) {
            // Rethrown with the whole chat, so a failure shows what came instead.
            throw new AssertionError("no chat line with \"" + part + "\" in " + chat());
        }
    }

    static int chatIndex(String part) {
        List<String> lines = chat();
        // Searches from the end: the latest line with this text wins.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(part)) {
                return i;
            }
        }
        throw new AssertionError("no chat line with \"" + part + "\" in " + lines);
    }

    static String content(String part) {
        // The index from chat() fits chatMessages, as chat() keeps its order.
        return ((ChatMessage) StreamRoomActivity.chatMessages.get(chatIndex(part))).getContent();
    }

    /** The chat row the list draws for the line with this text. */
    View row(String part) {
        ListView list = room.get().findViewById(R.id.chat_text_list);
        // A null convert view makes the adapter build a fresh row for this position.
        return list.getAdapter().getView(chatIndex(part), null, list);
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    boolean shown(int id) {
        return room.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) room.get().findViewById(id)).getText().toString();
    }

    /** Types a line and sends it with the keyboard's send key (the send button waits for the video). */
    void say(String line) {
        EditText input = room.get().findViewById(R.id.stream_chatroom_text);
        input.setText(line);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    void click(int id) {
        room.get().findViewById(id).performClick();
        // Runs the work the click posted to the main thread before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The room's dialog (fragment_room_dialog) once it shows this text. */
    static Dialog dialogSaying(String part) throws Exception {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog may be of another kind: no textView1 means not this one.
            return d != null && d.isShowing() && d.findViewById(R.id.textView1) != null
                    && ((TextView) d.findViewById(R.id.textView1)).getText().toString().contains(part);
        });
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The room's platform DialogFragment with this tag, once shown. */
    DialogFragment fragment(String tag) throws Exception {
        until(() -> {
            // A show that was committed but not yet carried out would not be found otherwise.
            room.get().getFragmentManager().executePendingTransactions();
            DialogFragment f = (DialogFragment) room.get().getFragmentManager().findFragmentByTag(tag);
            // A view means the fragment has been created, not just added.
            return f != null && f.getView() != null;
        });
        return (DialogFragment) room.get().getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the item at this position of a grid or list as the user would: its own click, or the list's. */
    static void tapItem(AdapterView<?> view, int position) {
        View item = view.getAdapter().getView(position, null, view);
        // An item with its own listener takes the click itself; the list's item click would pass
        // it by.
        if (item.hasOnClickListeners()) {
            item.performClick();
        } else {
            // The position serves as the item id as well.
            view.performItemClick(item, position, position);
        }
        ShadowLooper.idleMainLooper();
    }

    static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    Peer streamer(int id, int mode) throws Exception {
        // No cookie: the streamer signs in with its token, and only http() uses the cookie.
        Peer p = new Peer(null);
        // A streamer above 0 makes leave() open the room again after its socket closes.
        p.streamer = id;
        p.mode = mode;
        // Returns only after PuberReady; frames that came before it are dropped.
        p.send("PuberVerify", "room", id, "token", server().streamerToken(id), "mode", mode).next("PuberReady");
        return p;
    }

    /** Another viewer: a new account logged in over HTTP (captcha, code 2), its session verified on the room socket. */
    Peer viewer(int room, String nick) throws Exception {
        server().addUser(nick, "pass1234", nick, nick + "@example.com");
        String cookie;
        // The captcha request is what starts the session whose cookie the login then uses.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server().baseUrl() + "/captcha").build()).execute()) {
            // Keeps only "name=value", e.g. "sid=abc; Path=/" gives "sid=abc".
            cookie = r.header("Set-Cookie").split(";")[0];
        }
        Peer p = new Peer(cookie);
        p.http("code=2&account=" + nick + "&password=pass1234&captcha=" + server().captchaFor(cookie));
        // The cookie's value without its name, e.g. "sid=abc" gives "abc".
        p.send("ViewerVerify", "room", room, "token", cookie.split("=")[1]).next("ViewerGuard");
        return p;
    }

    /** A room socket of the test's own (the streamer or another viewer), its frames kept in a queue. */
    class Peer extends WebSocketListener {
        final LinkedBlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        final String cookie;
        final WebSocket ws;
        int streamer, mode;

        Peer(String cookie) throws Exception {
            this.cookie = cookie;
            ws = new OkHttpClient().newWebSocket(new Request.Builder().url(server().baseUrl().replace("http", "ws") + "/liveroom").build(), this);
            // Listed at once, so leave() closes the socket even when the verification below fails.
            peers.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Called on OkHttp's thread; the blocking queue hands frames over to the test's
                // thread.
                frames.add(new JSONObject(text));
            } catch (Exception e) {
                // A frame that is not JSON is not queued; the exception comes on the socket's
                // thread, not in the test.
                throw new IllegalStateException(e);
            }
        }

        Peer send(String code, Object... keysAndValues) throws Exception {
            JSONObject json = new JSONObject().put("code", code);
            // Keys and values come in pairs: an odd count throws at the last key.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            ws.send(json.toString());
            return this;
        }

        void http(String query) throws Exception {
            new OkHttpClient().newCall(new Request.Builder().url(server().baseUrl() + "/api?" + query)
                    .header("cookie", cookie).build()).execute().close();
        }

        JSONObject next(String code) throws Exception {
            // Matching the code against itself takes the first frame with this code.
            return next(code, "code", code);
        }

        /** The next frame with this code whose key has this value (others are skipped), the main looper running meanwhile. */
        JSONObject next(String code, String key, Object value) throws Exception {
            // Gives up after 20 s.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                // Frames taken here and not matched are gone: a later next() cannot find them.
                JSONObject f = frames.poll(20, TimeUnit.MILLISECONDS);
                // Values are compared as text, so 5 and "5" match; a missing key reads as "null".
                if (f != null && f.optString("code").equals(code) && String.valueOf(f.opt(key)).equals(String.valueOf(value))) {
                    return f;
                }
                // Runs the app's posted work between polls, so the room can answer while the test
                // waits.
                shadowOf(Looper.getMainLooper()).idle();
            }
            throw new AssertionError("no " + code + " with " + key + " " + value);
        }
    }
}
