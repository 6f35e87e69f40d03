package helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import config.AppConstants;
import darkforest.api.ApiClient;

/**
 * The room's data channel with the streamer's end (the boast dice game: boast_init, boast_catch).
 * The device's WebRTC data channel is not rebuilt here: the messages go through the backend's relay
 * WebSocket for the room, liveRoomUrl + "/datachannel?room=<roomId>&uuid=<userUuid>", which passes every
 * text frame to everyone on the same room, the sender included (so a client sees its own messages come
 * back, as the room's boastMode expects). Callbacks come on the main looper.
 */
public class RoomDialogHelper {
    public interface RoomDialogCallback {
        /**
         * A message from the channel, e.g. {"code":"boast_init"}.
         */
        void onDataChannelMessage(String message);

        /**
         * The channel is open; streamId is the room (the streamer's id).
         */
        void onStreamStarted(int streamId);

        /**
         * The channel dropped after it was open; the room makes a new helper and connects it.
         */
        void restartPlayer();
    }

    private static final String TAG = "RoomDialogHelper";
    /**
     * One client for all helpers, so every room shares its connection pool and threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * TURN servers for the channel, filled by ApiClient.fetchIceServers.
     */
    public List iceServers = new ArrayList();
    private final int userUuid;
    private final int roomId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RoomDialogCallback callback;
    private WebSocket socket;
    /**
     * Once true, open and dropped do nothing more; a released helper is never reopened, and the
     * room makes a new one.
     */
    private boolean released = false;

    /**
     * Asks for the ICE servers; connect opens the channel.
     */
    public RoomDialogHelper(Activity activity, int userUuid, int roomId) {
        this.userUuid = userUuid;
        this.roomId = roomId;
        ApiClient.fetchIceServers(activity, this);
    }

    /**
     * Sets the callback and opens the channel.
     */
    public void connect(RoomDialogCallback callback) {
        this.callback = callback;
        open();
    }

    public void sendMessage(String message) {
        // send returns false when the socket is closing or its queue is full; the message is then
        // only logged, not retried.
        if (socket == null || !socket.send(message)) {
            Log.e(TAG, "not sent: " + message);
        }
    }

    /**
     * Closes the channel; no callback follows.
     */
    public synchronized void release() {
        released = true;
        // Cleared first, so runnables already posted find null and call nothing.
        callback = null;
        if (socket != null) {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, "release");
            // Cleared here, so dropped finds a different socket and posts no restart.
            socket = null;
        }
    }

    private synchronized void open() {
        // One socket at a time: connect on an open or released helper does nothing.
        if (socket != null || released) {
            return;
        }
        Request request = new Request.Builder()
                .url(AppConstants.liveRoomUrl + "/datachannel?room=" + roomId + "&uuid=" + userUuid)
                .build();
        socket = httpClient.newWebSocket(request, new WebSocketListener() {
            // Per socket: tells dropped whether this connection ever opened, so a failed first
            // connect asks for no restart.
            private boolean opened = false;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                opened = true;
                // OkHttp calls listeners on its own thread; callbacks are posted to the main
                // looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStreamStarted(roomId);
                        }
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDataChannelMessage(text);
                        }
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close so the socket finishes closing and onClosed follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                dropped(webSocket, opened);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "channel failed: " + t.getMessage());
                dropped(webSocket, opened);
            }
        });
    }

    /**
     * A channel that was open and closed without release() asks the room to restart it.
     */
    private synchronized void dropped(WebSocket webSocket, boolean wasOpen) {
        // A late call from a socket already replaced or released changes nothing.
        if (socket != webSocket) {
            return;
        }
        socket = null;
        // Only a channel that had opened asks for a restart; a failed connect just leaves socket
        // null.
        if (wasOpen && !released) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.restartPlayer();
                    }
                }
            });
        }
    }
}
