/*
 * Plays one remote stream from the Janus streaming plugin on a renderer. connect starts the
 * client. Once the session exists, StreamingPluginCallbacks attaches a StreamingPluginHandle,
 * which keeps the plugin handle and tells the listener. A preparing status leads to an answer to
 * the server's offer and a start request. The remote stream that arrives is stored in the static
 * field, drawn and reported, and a stopped status or release() tears the session down.
 */
package janus;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import config.AppConstants;
import gateway.JanusClient;
import gateway.JanusPluginHandle;
import gateway.JanusRequest;
import gateway.JanusSession;
import gateway.JsepCallback;
import gateway.MediaConfig;
import gateway.PluginCallbacks;
import gateway.PluginListener;
import gateway.PluginType;
import listener.RoomEventListener;

/**
 * 通过JanusClient(StreamingPluginCallbacks)连接到流媒体插件，通过StreamingPluginHandle响应回调，
 * 获取远程流来显示视频流内容
 */
public class Payload {
    /**
     * Static, so the latest remote stream is shared across instances until release() clears it.
     * muteAudio and unmuteAudio read it.
     */
    public static MediaStream remoteStream;
    private RoomEventListener callback;
    private final JanusClient janus;
    private final SurfaceViewRenderer renderer;
    /**
     * Set on attach; sendStop, muteAudio and unmuteAudio all rely on it.
     */
    private JanusPluginHandle handle = null;

    /**
     * The client is created here; it connects only when connect() is called.
     */
    public Payload(SurfaceViewRenderer renderer){
        this.renderer = renderer;
        janus = new JanusClient(new StreamingPluginCallbacks());
    }

    public void connect() {
        janus.connect();
    }
    public void release() {
        // The stop request goes first, while the handle is still live. The callback and stream are
        // cleared before shutdown, and JanusSession.current is reset last.
        sendStop();
        callback = null;
        remoteStream = null;
        janus.shutdown();
        JanusSession.current = null;
    }

    public JanusPluginHandle getHandle() {
        return handle;
    }

    /**
     * start must come before the plugin attaches, because onAttached calls the stored listener.
     */
    public boolean start(Context context, boolean isPublisher, boolean videoCall, boolean isDataOnly, RoomEventListener callback) {
        this.callback = callback;
        return janus.initializeMediaContext(context,isPublisher,videoCall,isDataOnly);
    }

    public boolean isConnected() {
        return janus.isConnected();
    }

    public void sendStop() {
        JSONObject body = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            body.put("request", "stop");
            // Sends a stop request with id 2. If handle is still null the send throws inside the
            // try, and the method returns without sending.
            body.put("id",2);
            request.put("message",body);
            handle.sendMessage(new JanusRequest(request));
        } catch (Exception e) {
            return;
        }
    }

    public void muteAudio() {
        // Does nothing before the plugin attaches, before the remote stream arrives or when the
        // stream has no audio. Only the first audio track is toggled.
        if (handle == null || remoteStream == null) {
            return;
        }
        if (remoteStream.audioTracks.size() == 0) {
            return;
        }
        remoteStream.audioTracks.get(0).setEnabled(false);
    }

    public void unmuteAudio() {
        // Same guards as muteAudio, but this re-enables the first audio track.
        if (handle == null || remoteStream == null) {
            return;
        }

        if (remoteStream.audioTracks.size() == 0) {
            return;
        }

        remoteStream.audioTracks.get(0).setEnabled(true);
    }

    public class StreamingPluginHandle implements PluginListener {
        @Override
        public PluginType getPlugin() {
            return PluginType.JANUS_STREAMING;
        }

        @Override
        public void onAttached(JanusPluginHandle handle) {
            Payload.this.handle = handle;
            callback.onPluginAttached();
        }

        @Override
        public void onDetached() {
            Log.e("onDetached", "onDetached");
        }

        @Override
        public void onMessage(JSONObject message, JSONObject jsep) {
            try {
                // getJSONObject and getString throw when result or status is missing, so such
                // messages reach the empty catch and change nothing.
                if (message.getJSONObject("result").getString("status").equals("stopped")) {
                    // release() clears the callback, so keep it for the notification
                    RoomEventListener listener = callback;
                    // release sends one more stop request before the saved listener hears
                    // onStopped.
                    release();
                    listener.onStopped();
                }

                if (message.getJSONObject("result").getString("status").equals("preparing")) {
                    // A preparing message carries the server's offer as jsep, and startStream
                    // answers it.
                    startStream(jsep);
                }
            } catch (JSONException e) {
            }
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            // The stream is saved first so the mute calls can reach its audio. Only the first
            // video track is drawn, so a stream without video throws here.
            Payload.remoteStream = stream;
            stream.videoTracks.get(0).setEnabled(true);
            stream.videoTracks.get(0).addSink(renderer);
            callback.onStreamReady();
        }

        @Override
        public void onLocalStream(MediaStream stream) {
            return;
        }

        @Override
        public void onCallbackError(String error) {
            Log.e("onCallbackError", error);
            return;
        }

        public void startStream(JSONObject jsep) {
            // The answer is built on the attached handle with trickle ICE. It receives audio and
            // video, sends no audio and passes null for video.
            handle.createAnswer(new JsepCallback() {
                @Override
                public JSONObject getJsep() {
                    return jsep;
                }

                @Override
                public Boolean useTrickle() {
                    return true;
                }

                @Override
                public MediaConfig getMediaConfig(){
                    MediaConfig mediaConfig = new MediaConfig();
                    mediaConfig.setSendAudio(false);
                    mediaConfig.setReceiveVideo(true);
                    mediaConfig.setReceiveAudio(true);
                    mediaConfig.setVideo(null);
                    return mediaConfig;
                }

                @Override
                public void onJsepCreated(JSONObject jsep){
                    JSONObject publish = new JSONObject();
                    JSONObject body = new JSONObject();
                    try {
                        // The start request carries the answer jsep. A JSON failure drops it
                        // without a send.
                        body.put("request", "start");
                        publish.put("message", body);
                        publish.put("jsep", jsep);
                        handle.sendMessage(new JanusRequest(publish));
                    } catch (Exception e) {
                        return;
                    }
                }

                @Override
                public void onCallbackError(String error){
                    return;
                }
            });
        }
    }

    public class StreamingPluginCallbacks implements PluginCallbacks {
        @Override
        public String getServerUri() {
            return AppConstants.serverUri;
        }

        @Override
        public List getIceServers() {
            return AppConstants.iceServers;
        }

        @Override
        public Boolean isIpv6Enabled() {
            return false;
        }

        @Override
        public void onSessionCreated() {
            // Each created session attaches one StreamingPluginHandle.
            janus.attach(new StreamingPluginHandle());
        }

        @Override
        public void onCallbackError(String reason) {
            return;
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onDestroy() {
            return;
        }
    }
}
