// Backend replacement: stands in for the app's server. This file is its side of the Janus gateway: on the
// room socket's watchStream / create_room / room_join, it sends Janus requests for the session and
// handle the app's own Janus client created, so that Janus sends its events (offer, joined) to the app.
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One WebSocket to Janus (darkforest.janus_url, subprotocol "janus-protocol"), opened when first needed.
 * Janus looks sessions up by id whatever connection a request comes on; the reply (ack, success or error)
 * comes back here, the plugin's asynchronous events go to the connection that created the session.
 */
public class JanusBridge {
    interface Reply {
        /** The "success" or "ack" answer, or null with the reason when Janus refused or cannot be reached. */
        void done(JSONObject answer, String error);
    }

    final String url = BackendServer.setting("janus_url", "ws://localhost:8188/");
    final int mountpoint = BackendServer.intSetting("mountpoint", 1);
    final int room = BackendServer.intSetting("janus_room", 100002);
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
    private final Map<String, Reply> pending = new HashMap<>();
    private WebSocket socket;
    private int transactions;

    /** watchStream: the streaming plugin's watch of the mountpoint; Janus then sends the offer to the app. */
    void watch(long session, long handle, Reply reply) {
        message(session, handle, "{\"request\":\"watch\",\"id\":" + mountpoint + "}", reply);
    }

    /** create_room: makes sure the video room exists (exists, then create when missing). */
    void ensureRoom(final long session, final long handle, final Reply reply) {
        message(session, handle, "{\"request\":\"exists\",\"room\":" + room + "}", new Reply() {
            @Override
            public void done(JSONObject answer, String error) {
                JSONObject data = answer == null ? null : answer.optJSONObject("plugindata");
                data = data == null ? null : data.optJSONObject("data");
                if (data == null || data.has("error")) {
                    reply.done(null, error != null ? error : data == null ? "no answer" : data.optString("error"));
                } else if (data.optBoolean("exists")) {
                    reply.done(answer, null);
                } else {
                    message(session, handle, "{\"request\":\"create\",\"room\":" + room + ",\"publishers\":6}", reply);
                }
            }
        });
    }

    /** room_join: joins the video room as a publisher; Janus sends "joined" to the app. */
    void joinPublisher(long session, long handle, String display, Reply reply) {
        message(session, handle, "{\"request\":\"join\",\"ptype\":\"publisher\",\"room\":" + room
                + ",\"display\":" + JSONObject.quote(display) + "}", reply);
    }

    /**
     * Stops the stream (a test's hook): on a session of its own, destroys the mountpoint, so that Janus
     * tells its viewers "stopped", then creates it again with the same ports, and ends the session.
     */
    void restartMountpoint(final Reply reply) {
        send(new RoomHub.Json().with("janus", "create"), new Reply() {
            @Override
            public void done(JSONObject answer, String error) {
                if (answer == null) {
                    reply.done(null, error);
                    return;
                }
                final long session = answer.optJSONObject("data").optLong("id");
                send(new RoomHub.Json().with("janus", "attach").with("session_id", session)
                        .with("plugin", "janus.plugin.streaming"), new Reply() {
                    @Override
                    public void done(JSONObject answer, String error) {
                        if (answer == null) {
                            reply.done(null, error);
                            return;
                        }
                        final long handle = answer.optJSONObject("data").optLong("id");
                        message(session, handle, "{\"request\":\"destroy\",\"id\":" + mountpoint + "}", new Reply() {
                            @Override
                            public void done(JSONObject answer, String error) {
                                message(session, handle, "{\"request\":\"create\",\"type\":\"rtp\",\"id\":" + mountpoint
                                        + ",\"audio\":true,\"video\":true,\"audioport\":25002,\"audiopt\":111,"
                                        + "\"audiocodec\":\"opus\",\"audioiface\":\"127.0.0.1\",\"videoport\":25004,"
                                        + "\"videopt\":100,\"videocodec\":\"vp8\",\"videoiface\":\"127.0.0.1\"}", new Reply() {
                                    @Override
                                    public void done(JSONObject answer, String error) {
                                        JSONObject data = answer == null ? null : answer.optJSONObject("plugindata");
                                        final String failed = error != null ? error : data == null ? "no answer"
                                                : data.optJSONObject("data").optString("error", null);
                                        send(new RoomHub.Json().with("janus", "destroy").with("session_id", session), new Reply() {
                                            @Override
                                            public void done(JSONObject answer, String error) {
                                                reply.done(failed == null ? answer : null, failed);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private void message(long session, long handle, String body, Reply reply) {
        try {
            send(new RoomHub.Json().with("janus", "message").with("session_id", session).with("handle_id", handle)
                    .with("body", new JSONObject(body)), reply);
        } catch (JSONException e) {
            reply.done(null, e.toString());
        }
    }

    private synchronized void send(RoomHub.Json request, Reply reply) {
        if (socket == null) {
            socket = client.newWebSocket(new Request.Builder().url(url).header("Sec-WebSocket-Protocol", "janus-protocol").build(),
                    new Listener());
        }
        String transaction = "df" + (++transactions);
        pending.put(transaction, reply);
        socket.send(request.with("transaction", transaction).toString());
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket ws, String text) {
            Reply reply;
            JSONObject answer;
            try {
                answer = new JSONObject(text);
                synchronized (JanusBridge.this) {
                    reply = pending.remove(answer.optString("transaction"));
                }
            } catch (JSONException e) {
                return;
            }
            if (reply == null) {
                return;
            }
            String kind = answer.optString("janus");
            if (kind.equals("error")) {
                JSONObject error = answer.optJSONObject("error");
                reply.done(null, error == null ? "error" : error.optString("reason"));
            } else {
                reply.done(answer, null);
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            closed(ws, "Janus unreachable: " + t);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            closed(ws, "Janus closed: " + reason);
        }
    }

    private void closed(WebSocket ws, String why) {
        Map<String, Reply> failed;
        synchronized (this) {
            if (socket != ws) {
                return;
            }
            socket = null;
            failed = new HashMap<>(pending);
            pending.clear();
        }
        for (Reply reply : failed.values()) {
            reply.done(null, why);
        }
    }

    void shutdown() {
        synchronized (this) {
            if (socket != null) {
                socket.close(1000, null);
                socket = null;
            }
        }
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
