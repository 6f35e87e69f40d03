package gateway;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * One plugin handle of a JanusClient session: sends it messages and makes its offers and answers on a
 * peer connection of its own. The local stream (what the MediaConfig sends) goes to onLocalStream; a
 * remote description that sends media gives onRemoteStream.
 */
public class JanusPluginHandle {
    final long id;
    private final JanusClient client;
    private final PluginListener listener;
    private PeerConnection peerConnection;
    private MediaStream localStream;
    private CameraVideoCapturer camera;

    JanusPluginHandle(JanusClient client, long id, PluginListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    public void sendMessage(JanusRequest request) {
        try {
            // A JSONException from building the message is not thrown to the caller; it is posted
            // to the listener as "bad request: ...".
            client.sendMessage(this, request.request);
        } catch (JSONException e) {
            onError("bad request: " + e.getMessage());
        }
    }

    /**
     * Makes an offer with the callback's MediaConfig; onJsepCreated gets it before this returns.
     */
    public void createOffer(JsepCallback callback) {
        try {
            MediaConfig config = callback.getMediaConfig();
            // Local media goes onto the connection before the offer is made, so the stream is on
            // it when the offer is built.
            addLocalMedia(config);
            SessionDescription offer = getOrCreatePeerConnection().createOffer(config.receiveAudio, config.receiveVideo);
            callback.onJsepCreated(toJsep(offer));
        } catch (JSONException | RuntimeException e) {
            // String.valueOf because a RuntimeException may carry no message; the callback then
            // gets the text "null".
            callback.onCallbackError(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Answers the offer in callback.getJsep() with the callback's MediaConfig; onRemoteStream is posted
     * when the offer sends media, and onJsepCreated gets the answer before this returns.
     */
    public void createAnswer(JsepCallback callback) {
        try {
            MediaConfig config = callback.getMediaConfig();
            // The remote offer is set first: the answer is made against it, and setting it may
            // post onRemoteStream.
            setRemote(callback.getJsep());
            addLocalMedia(config);
            SessionDescription answer = getOrCreatePeerConnection().createAnswer(config.receiveAudio, config.receiveVideo);
            callback.onJsepCreated(toJsep(answer));
        } catch (JSONException | RuntimeException e) {
            callback.onCallbackError(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Applies a jsep from Janus (the answer to an offer of ours).
     */
    public void handleRemoteJsep(JsepCallback event) {
        try {
            setRemote(event.getJsep());
        } catch (JSONException | RuntimeException e) {
            // A bad or missing jsep reaches the listener's onCallbackError on the main looper,
            // never the caller.
            onError(String.valueOf(e.getMessage()));
        }
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void enableAudio() {
        setAudioEnabled(true);
    }

    public void disableAudio() {
        setAudioEnabled(false);
    }

    public void enableVideo() {
        setVideoEnabled(true);
    }

    public void disableVideo() {
        setVideoEnabled(false);
    }

    /**
     * Flips the sent video between the front and the back camera.
     */
    public void switchCamera() {
        // There is no camera until an offer or answer has added video; until then this does
        // nothing.
        if (camera != null) {
            camera.switchCamera();
        }
    }

    void onMessage(final JSONObject message, final JSONObject jsep) {
        // Posted through the client like every listener call here, so listeners see them on the
        // main looper.
        client.post(new Runnable() {
            @Override
            public void run() {
                listener.onMessage(message, jsep);
            }
        });
    }

    void onDetached() {
        client.post(new Runnable() {
            @Override
            public void run() {
                listener.onDetached();
            }
        });
    }

    void onError(final String reason) {
        client.post(new Runnable() {
            @Override
            public void run() {
                listener.onCallbackError(reason);
            }
        });
    }

    /**
     * A second call finds null and does nothing; the next offer, answer or remote jsep makes a new
     * connection.
     */
    void closePeerConnection() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    private PeerConnection getOrCreatePeerConnection() {
        if (peerConnection == null) {
            // Made by the first offer, answer or remote jsep; onAddStream fires for a remote
            // description that sends media.
            peerConnection = new PeerConnection(new PeerConnection.Observer() {
                @Override
                public void onAddStream(final MediaStream stream) {
                    client.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRemoteStream(stream);
                        }
                    });
                }
            });
        }
        return peerConnection;
    }

    private void setRemote(JSONObject jsep) throws JSONException {
        // "type" must be a canonical form such as "offer" or "answer"; a missing key throws
        // JSONException, which the callers catch.
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.getString("type"));
        getOrCreatePeerConnection().setRemoteDescription(new SessionDescription(type, jsep.getString("sdp")));
    }

    /**
     * The local stream is made once per handle, with an audio track if audio is sent and a video track
     * if a camera is given; later offers reuse it.
     */
    private void addLocalMedia(MediaConfig config) {
        // Skipped once a stream exists, or when nothing is sent (no audio and no camera); then
        // there is no stream and no onLocalStream.
        if (localStream != null || (!config.sendAudio && config.video == null)) {
            return;
        }
        final MediaStream stream = new MediaStream();
        if (config.sendAudio) {
            stream.audioTracks.add(new AudioTrack());
        }
        if (config.video != null) {
            stream.videoTracks.add(new VideoTrack());
            // Kept for switchCamera.
            camera = config.video;
        }
        localStream = stream;
        // The stream is on the connection before onLocalStream is posted.
        getOrCreatePeerConnection().addStream(stream);
        client.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocalStream(stream);
            }
        });
    }

    private void setAudioEnabled(boolean enabled) {
        // Only the first audio track is toggled; with no local stream or no audio track this does
        // nothing.
        if (localStream != null && localStream.audioTracks.size() > 0) {
            localStream.audioTracks.get(0).setEnabled(enabled);
        }
    }

    private void setVideoEnabled(boolean enabled) {
        if (localStream != null && localStream.videoTracks.size() > 0) {
            localStream.videoTracks.get(0).setEnabled(enabled);
        }
    }

    private static JSONObject toJsep(SessionDescription description) throws JSONException {
        JSONObject jsep = new JSONObject();
        // Same keys setRemote reads, so a jsep from toJsep can be applied with setRemote.
        jsep.put("type", description.type.canonicalForm());
        jsep.put("sdp", description.description);
        return jsep;
    }
}
