package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.server;
import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.StreamRoomActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import java.lang.reflect.Field;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import config.AppConstants;
import gateway.JanusSession;
import janus.MediaController;
import janus.Payload;

/** Issue 13: the room's video through the local Janus, publishing, the data channel and the boast game. */
@RunWith(RobolectricTestRunner.class)
public class RoomVideoTest {
    private static final OkHttpClient http = new OkHttpClient();

    /** A WebSocket the test holds (the streamer's room socket, the data channel), with the frames it got. */
    static class Peer extends WebSocketListener {
        final List<String> got = new CopyOnWriteArrayList<>();
        final WebSocket ws;

        Peer(String path) throws Exception {
            ws = http.newWebSocket(new Request.Builder().url(server().baseUrl().replace("http", "ws") + path).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            got.add(text);
        }

        boolean has(String part) {
            for (String frame : got) {
                if (frame.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The test's own line to the local Janus: ask() sends one request and returns Janus's answer to it. */
    static class JanusProbe extends WebSocketListener {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        final WebSocket ws = http.newWebSocket(new Request.Builder().url(AppConstants.serverUri)
                .header("Sec-WebSocket-Protocol", "janus-protocol").build(), this);
        int transactions;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            answers.add(text);
        }

        JSONObject ask(String request) throws Exception {
            String transaction = "probe" + (++transactions);
            ws.send(new JSONObject(request).put("transaction", transaction).toString());
            for (String text; (text = answers.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (new JSONObject(text).optString("transaction").equals(transaction)) {
                    return new JSONObject(text);
                }
            }
            throw new AssertionError("Janus did not answer " + request);
        }

        /** Whether Janus still keeps this session. */
        boolean alive(long session) throws Exception {
            return ask("{\"janus\":\"keepalive\",\"session_id\":" + session + "}").optString("janus").equals("ack");
        }

        /** The ids of the video room's participants. */
        String participants() throws Exception {
            long session = ask("{\"janus\":\"create\"}").getJSONObject("data").getLong("id");
            long handle = ask("{\"janus\":\"attach\",\"session_id\":" + session + ",\"plugin\":\"janus.plugin.videoroom\"}")
                    .getJSONObject("data").getLong("id");
            JSONObject answer = ask("{\"janus\":\"message\",\"session_id\":" + session + ",\"handle_id\":" + handle
                    + ",\"body\":{\"request\":\"listparticipants\",\"room\":100002}}");
            ask("{\"janus\":\"destroy\",\"session_id\":" + session + "}");
            return answer.getJSONObject("plugindata").getJSONObject("data").optJSONArray("participants").toString();
        }
    }

    /** A private field: the room's publisher, its plugin handle's local stream and camera. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The streamer, signed in on its room socket. */
    static Peer streamer(int id) throws Exception {
        Peer p = new Peer("/liveroom");
        until(() -> p.has("ready"));
        p.ws.send("{\"code\":\"PuberVerify\",\"room\":" + id + ",\"token\":\"" + server().streamerToken(id) + "\"}");
        until(() -> p.has("PuberReady"));
        return p;
    }

    /** A new member signed in, the streamer's page loaded once, then the room as the page opens it. */
    static ActivityController<StreamRoomActivity> enter(int id, String mode, String nick) throws Exception {
        server();
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        String account = "video" + System.nanoTime() % 1000000;
        server().addUser(account, "secret123", "Viewer", account + "@example.com");
        TestBackend.signIn(account, "secret123");
        StreamerMainActivity page = Robolectric.buildActivity(StreamerMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StreamerMainActivity.class).putExtra("selectSteamerId", "" + id)).setup().get();
        until(() -> ((TextView) page.findViewById(R.id.streamer_nick)).getText().length() > 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamRoomActivity.class)
                .putExtra("streamerId", "" + id).putExtra("mode", mode).putExtra("nick", nick)
                .putExtra("avatar", server().baseUrl() + "/files/avatar_" + id + ".png").putExtra("multiPoint", 20)
                .putExtra("privatePoint", 100).putExtra("roomPrivate", 0).putExtra("giftMin", 10).putExtra("trace", false);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // a device always has the sticky battery broadcast the room reads
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        return Robolectric.buildActivity(StreamRoomActivity.class, intent).setup();
    }

    @Test
    public void watchesTheStreamThroughJanusMutesAndPausesWhenItStops() throws Exception {
        Payload.remoteStream = null;
        Peer puber = streamer(1003);
        StreamRoomActivity room = enter(1003, "8", "Nova").get();
        until(() -> Payload.remoteStream != null && puber.has("StreamReady"));
        SurfaceViewRenderer remote = room.findViewById(R.id.remoteview);
        assertTrue(Payload.remoteStream.videoTracks.get(0).sinks.contains(remote));
        // the room's start-up (1 s after the stream is up) leaves the sound on
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        AudioTrack sound = Payload.remoteStream.audioTracks.get(0);
        assertTrue(sound.enabled());
        room.findViewById(R.id.rl_streamer_mute).performClick();
        assertFalse(sound.enabled());
        room.findViewById(R.id.rl_streamer_mute).performClick();
        assertTrue(sound.enabled());

        long session = JanusSession.sessionId;
        JanusProbe janus = new JanusProbe();
        assertTrue(janus.alive(session));
        server().stopStream();
        until(() -> JanusSession.current == null);
        assertFalse(janus.alive(session));
    }

    @Test
    public void publishesOwnCameraInTheVideoRoomTogglesItAndLeaving() throws Exception {
        Peer puber = streamer(1002);
        ActivityController<StreamRoomActivity> controller = enter(1002, "4", "Mira");
        StreamRoomActivity room = controller.get();
        until(() -> puber.has("StreamReady"));

        room.findViewById(R.id.rl_member_cam).performClick();
        until(() -> puber.has("MemberStreamResume"));
        MediaController publisher = (MediaController) field(room, "playerController");
        long session = JanusSession.sessionId;
        JanusProbe janus = new JanusProbe();
        assertTrue(janus.participants().contains("" + MediaController.roomId));
        assertTrue(puber.has("\"publisher_id\":" + MediaController.roomId));
        MediaStream local = (MediaStream) field(publisher.getHandle(), "localStream");
        SurfaceViewRenderer preview = room.findViewById(R.id.localview);
        assertTrue(local.videoTracks.get(0).sinks.contains(preview));
        assertTrue(local.videoTracks.get(0).enabled());
        assertFalse(local.audioTracks.get(0).enabled());

        room.findViewById(R.id.rl_member_mic).performClick();
        assertTrue(local.audioTracks.get(0).enabled());
        room.findViewById(R.id.rl_member_cam).performClick();
        assertFalse(local.videoTracks.get(0).enabled());
        until(() -> puber.has("MemberStreamPause"));
        room.findViewById(R.id.localview_ctr_switch).performClick();
        assertFalse(((CameraVideoCapturer) field(publisher.getHandle(), "camera")).isFrontFacing());

        room.findViewById(R.id.room_close_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        until(() -> room.isFinishing());
        controller.pause().stop().destroy();
        until(() -> !janus.alive(session));
        assertFalse(janus.participants().contains("" + MediaController.roomId));
    }
}
