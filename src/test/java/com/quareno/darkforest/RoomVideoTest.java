package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.server;
import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.StreamRoomActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import app.adapter.StreamChatAdapter;
import config.AppConstants;
import data.ChatMessage;
import darkforest.api.ApiClient;
import gateway.JanusSession;
import gateway.PluginListener;
import helper.RoomDialogHelper;
import janus.MediaController;
import janus.Payload;

/** Issue 13: the room's video through the local Janus, publishing, the data channel and the boast game. */
@RunWith(RobolectricTestRunner.class)
public class RoomVideoTest {
    /**
     * One client is shared by all the sockets this test opens.
     */
    private static final OkHttpClient http = new OkHttpClient();

    /** A WebSocket the test holds (the streamer's room socket, the data channel), with the frames it got. */
    static class Peer extends WebSocketListener {
        /**
         * Written on OkHttp's thread while the test reads it, so a copy-on-write list.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        final WebSocket ws;

        Peer(String path) throws Exception {
            ws = http.newWebSocket(new Request.Builder().url(server().baseUrl().replace("http", "ws") + path).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            got.add(text);
        }

        int count(String part) {
            int n = 0;
            for (String frame : got) {
                // Counts frames that hold the text, not how often it occurs within one frame.
                n += frame.contains(part) ? 1 : 0;
            }
            return n;
        }

        boolean has(String part) {
            return count(part) > 0;
        }
    }

    /** The test's own line to the local Janus: ask() sends one request and returns Janus's answer to it. */
    static class JanusProbe extends WebSocketListener {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        /**
         * The socket opens as the probe is made; Janus's WebSocket transport asks for the
         * "janus-protocol" subprotocol.
         */
        final WebSocket ws = http.newWebSocket(new Request.Builder().url(AppConstants.serverUri)
                .header("Sec-WebSocket-Protocol", "janus-protocol").build(), this);
        int transactions;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            answers.add(text);
        }

        JSONObject ask(String request) throws Exception {
            // Numbered per probe, e.g. "probe1", "probe2", so each answer is matched to its
            // request.
            String transaction = "probe" + (++transactions);
            ws.send(new JSONObject(request).put("transaction", transaction).toString());
            // Events and other answers are dropped; each message received starts the 10 s wait
            // over.
            for (String text; (text = answers.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (new JSONObject(text).optString("transaction").equals(transaction)) {
                    return new JSONObject(text);
                }
            }
            throw new AssertionError("Janus did not answer " + request);
        }

        /** Whether Janus still keeps this session. */
        boolean alive(long session) throws Exception {
            // Janus answers a keepalive with "ack" only for a session it still has.
            return ask("{\"janus\":\"keepalive\",\"session_id\":" + session + "}").optString("janus").equals("ack");
        }

        /** The ids of the video room's participants. */
        String participants() throws Exception {
            // A session and handle of the probe's own, destroyed below so the probe leaves no
            // participant behind.
            long session = ask("{\"janus\":\"create\"}").getJSONObject("data").getLong("id");
            long handle = ask("{\"janus\":\"attach\",\"session_id\":" + session + ",\"plugin\":\"janus.plugin.videoroom\"}")
                    .getJSONObject("data").getLong("id");
            JSONObject answer = ask("{\"janus\":\"message\",\"session_id\":" + session + ",\"handle_id\":" + handle
                    + ",\"body\":{\"request\":\"listparticipants\",\"room\":100002}}");
            ask("{\"janus\":\"destroy\",\"session_id\":" + session + "}");
            // Throws when the answer lists no participants array.
            return answer.getJSONObject("plugindata").getJSONObject("data").optJSONArray("participants").toString();
        }
    }

    /** A private field: the room's publisher, its plugin handle's local stream and camera. */
    static Object field(Object owner, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The streamer, signed in on its room socket. */
    static Peer streamer(int id) throws Exception {
        Peer p = new Peer("/liveroom");
        // The socket's first "ready" frame comes before the streamer may verify.
        until(() -> p.has("ready"));
        p.ws.send("{\"code\":\"PuberVerify\",\"room\":" + id + ",\"token\":\"" + server().streamerToken(id) + "\"}");
        until(() -> p.has("PuberReady"));
        return p;
    }

    private static ActivityController<StreamRoomActivity> entered;

    /** Leaves the room a test entered, so that its socket hears no later test's room. */
    @After
    public void leaveRoom() {
        // A test may have destroyed the room already; it is not destroyed twice.
        if (entered != null && !entered.get().isDestroyed()) {
            entered.pause().stop().destroy();
        }
        entered = null;
    }

    /** A new member signed in, the streamer's page loaded once, then the room as the page opens it. */
    static ActivityController<StreamRoomActivity> enter(int id, String mode, String nick) throws Exception {
        // The mode must be an integer string; it sets the room's state before anyone enters.
        server().setRoomState(id, Integer.parseInt(mode));
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        String account = "video" + System.nanoTime() % 1000000;
        server().addUser(account, "secret123", "Viewer", account + "@example.com");
        TestBackend.signIn(account, "secret123");
        StreamerMainActivity page = Robolectric.buildActivity(StreamerMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StreamerMainActivity.class).putExtra("selectSteamerId", "" + id)).setup().get();
        // A nick on the page means the streamer's profile has loaded.
        until(() -> ((TextView) page.findViewById(R.id.streamer_nick)).getText().length() > 0);
        // The room's intent is built by hand with the page's extras, not taken from the page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamRoomActivity.class)
                .putExtra("streamerId", "" + id).putExtra("mode", mode).putExtra("nick", nick)
                .putExtra("avatar", server().baseUrl() + "/files/avatar_" + id + ".png").putExtra("multiPoint", 20)
                .putExtra("privatePoint", 100).putExtra("roomPrivate", 0).putExtra("giftMin", 10).putExtra("trace", false);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // a device always has the sticky battery broadcast the room reads
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        return entered = Robolectric.buildActivity(StreamRoomActivity.class, intent).setup();
    }

    @Test
    public void watchesTheStreamThroughJanusMutesAndPausesWhenItStops() throws Exception {
        Payload.remoteStream = null;
        ShadowLog.clear();
        Peer puber = streamer(1003);
        StreamRoomActivity room = enter(1003, "8", "Nova").get();
        // the speaker toggled once the player has attached, before the stream arrives
        until(() -> field(room, "streamClient") != null && ((Payload) field(room, "streamClient")).getHandle() != null);
        // Two taps toggle the speaker off and on again before the stream comes; the sound must
        // still be on below.
        room.findViewById(R.id.rl_streamer_mute).performClick();
        room.findViewById(R.id.rl_streamer_mute).performClick();
        until(() -> Payload.remoteStream != null && puber.has("StreamReady"));
        SurfaceViewRenderer remote = room.findViewById(R.id.remoteview);
        assertTrue(Payload.remoteStream.videoTracks.get(0).sinks.contains(remote));
        // Janus took the answer: its "start" comes back as "starting"
        until(() -> ShadowLog.getLogsForTag("JanusClient").stream().anyMatch(log -> log.msg.contains("starting")));
        // the room's start-up (1 s after the stream is up) leaves the sound on
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        AudioTrack sound = Payload.remoteStream.audioTracks.get(0);
        assertTrue(sound.enabled());
        room.findViewById(R.id.rl_streamer_mute).performClick();
        assertFalse(sound.enabled());
        room.findViewById(R.id.rl_streamer_mute).performClick();
        assertTrue(sound.enabled());

        // Taken before the stream stops, since the room drops its session then.
        long session = JanusSession.sessionId;
        JanusProbe janus = new JanusProbe();
        assertTrue(janus.alive(session));
        server().stopStream();
        // The room lets its session go once the stream stops.
        until(() -> JanusSession.current == null);
        assertFalse(janus.alive(session));
        // the room counts the checks without Janus (every 2 s); at the fifth it sets its player up and watches anew
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Two means the first watch and the one after the stream stopped.
        until(() -> puber.count("StreamReady") == 2);
    }

    @Test
    public void publishesOwnCameraInTheVideoRoomTogglesItAndLeavingEndsTheSession() throws Exception {
        Peer puber = streamer(1002);
        ActivityController<StreamRoomActivity> controller = enter(1002, "4", "Mira");
        StreamRoomActivity room = controller.get();
        until(() -> puber.has("StreamReady"));

        room.findViewById(R.id.rl_member_cam).performClick();
        until(() -> puber.has("MemberStreamResume"));
        MediaController publisher = (MediaController) field(room, "playerController");
        long session = JanusSession.sessionId;
        JanusProbe janus = new JanusProbe();
        // The member's own feed is now among the video room's participants.
        assertTrue(janus.participants().contains("" + MediaController.publisherId));
        assertTrue(puber.has("\"publisher_id\":" + MediaController.publisherId));
        // a feed listed in the room gets a subscriber that Janus looks up there (no feed sends media here)
        ((PluginListener) field(publisher.getHandle(), "listener")).onMessage(new JSONObject(
                "{\"videoroom\":\"event\",\"publishers\":[{\"id\":" + MediaController.publisherId + "}]}"), null);
        until(() -> ShadowLog.getLogsForTag("JanusClient").stream().anyMatch(log -> log.msg.contains("No such feed (" + MediaController.publisherId + ")")));
        MediaStream local = (MediaStream) field(publisher.getHandle(), "localStream");
        SurfaceViewRenderer preview = room.findViewById(R.id.localview);
        assertTrue(local.videoTracks.get(0).sinks.contains(preview));
        assertTrue(local.videoTracks.get(0).enabled());
        // The microphone starts off while the camera is on.
        assertFalse(local.audioTracks.get(0).enabled());

        room.findViewById(R.id.rl_member_mic).performClick();
        assertTrue(local.audioTracks.get(0).enabled());
        room.findViewById(R.id.rl_member_cam).performClick();
        assertFalse(local.videoTracks.get(0).enabled());
        until(() -> puber.has("MemberStreamPause"));
        room.findViewById(R.id.localview_ctr_switch).performClick();
        // The switch turns from the front camera to the other one.
        assertFalse(((CameraVideoCapturer) field(publisher.getHandle(), "camera")).isFrontFacing());
        // the streamer's video stops during the call: the room pauses the member's stream too
        server().stopStream();
        // The microphone is turned off when the member's stream pauses.
        until(() -> !local.audioTracks.get(0).enabled());
        // the room watches anew; the publisher stays and takes the camera again
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        until(() -> puber.count("StreamReady") == 2);
        room.findViewById(R.id.rl_member_cam).performClick();
        assertTrue(local.videoTracks.get(0).enabled());

        room.findViewById(R.id.room_close_btn).performClick();
        // The close button asks first; OK leaves the room.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        until(() -> room.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the room ends its Janus session.
        until(() -> !janus.alive(session));
        assertFalse(janus.participants().contains("" + MediaController.publisherId));
    }

    @Test
    public void playsTheBoastDiceGameWithTheStreamerOverTheDataChannel() throws Exception {
        Peer puber = streamer(1002);
        // The test's own end of the room's data channel for this room.
        Peer channel = new Peer("/liveroom/datachannel?room=1002&uuid=1002");
        StreamRoomActivity room = enter(1002, "4", "Mira").get();
        // One ICE server is given to the data channel client.
        until(() -> room.boastReady && ((RoomDialogHelper) field(room, "chatClient")).iceServers.size() == 1);
        PeerConnection.IceServer ice = (PeerConnection.IceServer) ((RoomDialogHelper) field(room, "chatClient")).iceServers.get(0);
        assertTrue(ice.username.endsWith(":darkforest"));

        room.findViewById(R.id.rl_dice_game).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dice = (DialogFragment) room.getFragmentManager().findFragmentByTag("roomDiceFragment");
        dice.getView().findViewById(R.id.dice_game2).performClick();
        // The data channel got the game's start, and the chat shows it.
        until(() -> channel.has("boast_init") && chat(room).contains("Liar's dice has started."));
        // The line after the start line holds the member's own dice.
        String mine = chat(room).get(chat(room).indexOf("Liar's dice has started.") + 1);
        assertEquals(1, Collections.frequency(chat(room), "Liar's dice has started."));
        assertTrue(room.findViewById(R.id.dice_game2_catch_btn).isShown());

        room.findViewById(R.id.dice_game2_catch_btn).performClick();
        // E.g. "Your dice:,3,1,4,1,5" gives "3, 1, 4, 1, 5", as the frames write the array.
        String hand = mine.substring("Your dice:".length()).replace(",", ", ").substring(2);
        until(() -> channel.has("\"myNumber\": [" + hand + "]"));
        // The streamer calls the bluff with a hand of all sixes.
        channel.ws.send("{\"code\": \"boast_catch\", \"catcher\": \"Viewer\", \"myNumber\": [6, 6, 6, 6, 6]}");
        // The member's hand goes out in a second frame, answering the streamer's call.
        until(() -> chat(room).contains("Their dice:,6,6,6,6,6") && channel.count("[" + hand + "]") == 2);
        assertTrue(chat(room).contains("Viewer called the bluff!"));
        assertFalse(room.findViewById(R.id.dice_game2_catch_btn).isShown());
    }

    @Test
    public void reportsStreamStatsEveryMinuteAndLoadsTheLiveStreamIds() throws Exception {
        // Room 1004 is off, so its id must not be among the live ids below.
        server().setRoomState(1004, 0);
        StreamRoomActivity room = enter(1007, "9", "Rin").get();
        // The first report goes out soon after entering; the next one after 60 s.
        until(() -> reports(1007).size() == 1);
        assertTrue(reports(1007).get(0).contains("\"server\":\"localhost:" + server().port() + "\""));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        until(() -> reports(1007).size() == 2);

        ApiClient.loadStreamIds(room);
        // scaleSizes holds the live stream ids once loaded.
        until(() -> StreamRoomActivity.scaleSizes.length > 0);
        String ids = Arrays.toString(StreamRoomActivity.scaleSizes);
        assertTrue(ids.contains("1007") && !ids.contains("1004"));
    }

    @Test
    public void statsAreNotSentWithoutNetwork() throws Exception {
        server();
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        // Counted before, as earlier tests leave reports behind.
        int before = server().stats().size();
        ShadowConnectivityManager connectivity = Shadows.shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // No active network: the app counts as offline.
        connectivity.setActiveNetworkInfo(null);
        ApiClient.reportStreamStats(RuntimeEnvironment.getApplication(), "1", "1003", "0", "0", "0", "localhost");
        // Gives a send time to run; nothing should reach the backend.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_disconnect_title), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server().stats().size());
    }

    /** The member's /stats reports from a streamer's room. */
    static List<String> reports(int streamer) throws Exception {
        List<String> mine = new ArrayList<>();
        for (String report : server().stats()) {
            // Only this member's reports from this streamer's room.
            if (report.contains("\"mbno\":\"" + AppConstants.userNo + "\"") && report.contains("\"mlno\":\"" + streamer + "\"")) {
                mine.add(report);
            }
        }
        return mine;
    }

    static List<String> chat(StreamRoomActivity room) {
        List<String> lines = new ArrayList<>();
        for (Object m : ((StreamChatAdapter) ((ListView) room.findViewById(R.id.chat_text_list)).getAdapter()).getItems()) {
            lines.add(((ChatMessage) m).getContent());
        }
        return lines;
    }
}
