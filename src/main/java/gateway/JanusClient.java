package gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Janus client: one session over the Janus WebSocket API, with plugin handles attached to it.
 * okhttp reads on its own thread; every call to the callbacks and listeners is posted to the main looper,
 * because they touch views.
 */
public class JanusClient {
    private static final String TAG = "JanusClient";
    /**
     * Janus drops a session after 60 s without a request.
     */
    private static final long KEEPALIVE_MILLIS = 25000L;
    /**
     * One OkHttpClient is shared by every JanusClient, so all sockets use one connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * What to do with the answer to one request, found by its transaction.
     */
    private interface Transaction {
        void onSuccess(JSONObject message) throws JSONException;

        void onError(String reason);
    }

    private final PluginCallbacks callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by transaction id. An entry is removed when the first reply for it arrives, so each
     * Transaction runs at most once.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<Long, JanusPluginHandle> handles = new ConcurrentHashMap<>();
    private final AtomicLong nextTransaction = new AtomicLong();
    /**
     * The socket is read by the okhttp thread, the keepalive timer and callers, so writes must be
     * visible to all of them.
     */
    private volatile WebSocket socket;
    private Timer keepAlive;
    /**
     * 0 means there is no session: none yet, after shutdown, or after a server timeout.
     */
    private volatile long sessionId = 0L;
    private volatile boolean connected = false;

    public JanusClient(PluginCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Nothing native to set up: the peer connections are made per handle. Always true.
     */
    public boolean initializeMediaContext(Context context, boolean isPublisher, boolean videoCall, boolean isDataOnly) {
        return true;
    }

    /**
     * Opens the WebSocket to getServerUri() and creates a session; onSessionCreated follows.
     */
    public synchronized void connect() {
        // The URL is stored in JanusSession before the socket opens.
        JanusSession.serverUrl = callbacks.getServerUri();
        Request request = new Request.Builder()
                .url(JanusSession.serverUrl)
                .header("Sec-WebSocket-Protocol", "janus-protocol")
                .build();
        socket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // waits for connect() to store the socket
                synchronized (JanusClient.this) {
                    // A listener for a socket replaced by a later connect(), or cleared by
                    // shutdown(), stops here and creates no session.
                    if (socket != webSocket) {
                        return;
                    }
                    connected = true;
                }
                createSession();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d(TAG, "<- " + text);
                try {
                    onJanusMessage(new JSONObject(text));
                } catch (JSONException e) {
                    Log.e(TAG, "bad message: " + text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Closing in reply to the server's close frame lets onClosed follow.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A normal close reports nothing to the callbacks, unlike onFailure.
                connected = false;
                stopKeepAlive();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected = false;
                stopKeepAlive();
                // a socket that shutdown() let go fails quietly
                if (socket == webSocket) {
                    // String.valueOf turns a missing message into "null".
                    final String message = String.valueOf(t.getMessage());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onCallbackError(message);
                        }
                    });
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Attaches a plugin handle; the listener's onAttached follows, with JanusSession.handleId set.
     */
    public void attach(final PluginListener listener) {
        JSONObject attach = new JSONObject();
        try {
            attach.put("janus", "attach");
            attach.put("plugin", listener.getPlugin().getPackageName());
            // attach belongs after onSessionCreated; until then sessionId is still 0.
            attach.put("session_id", sessionId);
        } catch (JSONException e) {
            return;
        }
        send(attach, new Transaction() {
            @Override
            public void onSuccess(JSONObject message) throws JSONException {
                final long handleId = message.getJSONObject("data").getLong("id");
                final JanusPluginHandle handle = new JanusPluginHandle(JanusClient.this, handleId, listener);
                // The handle is registered before onAttached is posted, so events sent by it in
                // the meantime already reach it.
                handles.put(handleId, handle);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // JanusSession.handleId holds only the latest attached handle; each attach
                        // overwrites it.
                        JanusSession.handleId = handleId;
                        listener.onAttached(handle);
                    }
                });
            }

            @Override
            public void onError(final String reason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallbackError(reason);
                    }
                });
            }
        });
    }

    /**
     * Stops the keepalive, closes the handles' peer connections, destroys the session and closes the
     * socket; onDestroy follows.
     */
    public synchronized void shutdown() {
        stopKeepAlive();
        for (JanusPluginHandle handle : handles.values()) {
            handle.closePeerConnection();
        }
        handles.clear();
        // Pending transactions are dropped without onError, so their callers never get an answer.
        transactions.clear();
        if (socket != null) {
            if (sessionId != 0L) {
                JSONObject destroy = new JSONObject();
                try {
                    destroy.put("janus", "destroy");
                    destroy.put("session_id", sessionId);
                    // The destroy request has to go out before socket is cleared, because send
                    // drops a request when socket is null. No answer is awaited.
                    send(destroy, null);
                } catch (JSONException e) {
                    // not sent; closing the socket still ends the session
                }
            }
            WebSocket closing = socket;
            // socket is cleared before close(), so later callbacks for this socket see it is not
            // current and stay silent.
            socket = null;
            closing.close(1000, "shutdown");
        }
        connected = false;
        sessionId = 0L;
        // onDestroy is posted even when the client never connected.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onDestroy();
            }
        });
    }

    /**
     * Sends {"janus":"message"} for a handle with the request's "message" as body and its "jsep" if any.
     */
    void sendMessage(final JanusPluginHandle handle, JSONObject request) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("janus", "message");
        message.put("session_id", sessionId);
        message.put("handle_id", handle.id);
        // A request without a "message" object throws to the caller. A JSON null "jsep" counts as
        // absent.
        message.put("body", request.getJSONObject("message"));
        if (request.has("jsep") && !request.isNull("jsep")) {
            message.put("jsep", request.getJSONObject("jsep"));
        }
        send(message, new Transaction() {
            @Override
            public void onSuccess(JSONObject message) throws JSONException {
                // a plugin that answers at once (no "ack") puts its answer here
                if (message.has("plugindata")) {
                    deliver(handle, message);
                }
            }

            @Override
            public void onError(String reason) {
                handle.onError(reason);
            }
        });
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void createSession() {
        JSONObject create = new JSONObject();
        try {
            create.put("janus", "create");
        } catch (JSONException e) {
            return;
        }
        send(create, new Transaction() {
            @Override
            public void onSuccess(JSONObject message) throws JSONException {
                // sessionId is set before the keepalive starts, because each tick reads it.
                sessionId = message.getJSONObject("data").getLong("id");
                JanusSession.sessionId = sessionId;
                JanusSession.current = JanusClient.this;
                startKeepAlive();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSessionCreated();
                    }
                });
            }

            @Override
            public void onError(final String reason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onCallbackError(reason);
                    }
                });
            }
        });
    }

    private void send(JSONObject request, Transaction transaction) {
        // Ids run "t1", "t2" and so on for each client. The counter is atomic because send is
        // called from the okhttp thread, the timer and callers.
        String id = "t" + nextTransaction.incrementAndGet();
        try {
            request.put("transaction", id);
        } catch (JSONException e) {
            return;
        }
        if (transaction != null) {
            // The transaction is registered before sending, so a fast reply already finds it.
            transactions.put(id, transaction);
        }
        Log.d(TAG, "-> " + request);
        // okhttp's send returns false once the socket is closing or closed.
        if (socket == null || !socket.send(request.toString())) {
            transactions.remove(id);
            if (transaction != null) {
                // onError here runs on the caller's thread; it is not posted.
                transaction.onError("not connected");
            }
        }
    }

    private void onJanusMessage(JSONObject message) throws JSONException {
        String janus = message.optString("janus");
        // Any non-event reply with a transaction removes it, acks included. An ack therefore ends
        // the wait without calling onSuccess, and the plugin's later event is routed by sender
        // instead.
        Transaction transaction = message.has("transaction") && !janus.equals("event")
                ? transactions.remove(message.getString("transaction")) : null;
        // An unknown sender gives null, so its events are ignored.
        JanusPluginHandle handle = message.has("sender") ? handles.get(message.getLong("sender")) : null;
        switch (janus) {
            case "success":
                if (transaction != null) {
                    // A JSONException thrown from onSuccess reaches the socket listener and is
                    // logged as a bad message. onError is not called, because the transaction is
                    // already removed.
                    transaction.onSuccess(message);
                }
                break;
            case "error":
                // optString gives "" when the reason is missing.
                String reason = message.getJSONObject("error").optString("reason");
                Log.e(TAG, "error: " + reason);
                if (transaction != null) {
                    transaction.onError(reason);
                }
                break;
            case "event":
                if (handle != null && message.has("plugindata")) {
                    deliver(handle, message);
                }
                break;
            case "detached":
                if (handle != null) {
                    handles.remove(handle.id);
                    handle.onDetached();
                }
                break;
            case "timeout":
                // the server dropped the session
                stopKeepAlive();
                // The socket stays open here; only the session is cleared.
                sessionId = 0L;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onDestroy();
                    }
                });
                break;
            default:
                // ack, keepalive answers, webrtcup, media, slowlink, hangup, trickle: nothing to do
                break;
        }
    }

    private void deliver(JanusPluginHandle handle, JSONObject message) throws JSONException {
        // plugindata without a "data" object throws, and the whole message is logged as bad and
        // dropped.
        JSONObject data = message.getJSONObject("plugindata").getJSONObject("data");
        JSONObject jsep = message.has("jsep") ? message.getJSONObject("jsep") : null;
        handle.onMessage(data, jsep);
    }

    private synchronized void startKeepAlive() {
        // Any earlier timer is stopped first, so a new session never leaves two timers running.
        stopKeepAlive();
        // The daemon timer does not keep the process alive.
        keepAlive = new Timer("janus-keepalive", true);
        // The first keepalive goes out after 25 s and then every 25 s. Two keepalives fit inside
        // Janus's 60 s limit, so one lost keepalive does not end the session.
        keepAlive.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject keepalive = new JSONObject();
                try {
                    keepalive.put("janus", "keepalive");
                    // sessionId is read on every tick; after a timeout this is 0.
                    keepalive.put("session_id", sessionId);
                } catch (JSONException e) {
                    return;
                }
                send(keepalive, null);
            }
        }, KEEPALIVE_MILLIS, KEEPALIVE_MILLIS);
    }

    /**
     * This is synchronized because it is called from the okhttp thread, the timer's owner and
     * shutdown.
     */
    private synchronized void stopKeepAlive() {
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
    }
}
