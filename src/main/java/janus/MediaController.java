/*
 * Joins a Janus video room as one participant, publishes local audio and subscribes to remote
 * publishers. The constructor builds a JanusClient whose session callback attaches a
 * VideoRoomHandle. When the plugin attaches, a create_room request goes out over the app
 * WebSocket. The joined reply records the ids and room, publishes through an offer and attaches a
 * SubscriberHandle for each listed publisher. Remote feeds take renderers from the pool through
 * freeRenderers and feedRenderers, and the local video track goes to the main renderer.
 */
package janus;

import android.content.Context;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import config.AppConstants;
import gateway.JanusClient;
import gateway.JanusEvent;
import gateway.JanusPluginHandle;
import gateway.JanusRequest;
import gateway.JanusSession;
import gateway.JsepCallback;
import gateway.MediaConfig;
import gateway.PluginCallbacks;
import gateway.PluginListener;
import gateway.PluginType;
import listener.RoomEventListener;

public class MediaController {
    /**
     * Static, so the last joined publisher id and private id are shared by all instances.
     */
    static public BigInteger publisherId;
    static public BigInteger privateId;
    /**
     * The room Janus said was joined; subscribers join the same one.
     */
    private long room;
    private RoomEventListener callback;
    private final String deviceType = "android";
    private SurfaceViewRenderer renderer;
    private JanusClient janus;
    private SurfaceViewRenderer remoteRenderer;
    private WebSocket socket;
    private JanusPluginHandle handle = null;
    /**
     * Renderer pool for remote feeds, seeded only with remoteRenderer. After one feed takes it,
     * attachPublisher skips further new publishers.
     */
    private Deque freeRenderers = new ArrayDeque<SurfaceViewRenderer>();
    /**
     * Maps each feed id to the renderer it took from the pool. Entries are never removed, so a
     * feed keeps its renderer when it is attached again.
     */
    private HashMap feedRenderers = new HashMap<BigInteger, SurfaceViewRenderer>();

    public MediaController(SurfaceViewRenderer renderer, SurfaceViewRenderer remoteRenderer){
        this.renderer = renderer;
        // Seeding the pool with the remote renderer lets the first remote publisher take it.
        freeRenderers.push(remoteRenderer);
        this.remoteRenderer = remoteRenderer;
        janus = new JanusClient(new VideoRoomCallbacks());
    }

    public void attachSocket(WebSocket ws){
        socket = ws;
        // The socket is stored before connecting, so it is in place when onAttached sends
        // create_room over it.
        janus.connect();
    }

    public void onClosed(){
    }

    public JanusPluginHandle getHandle(){
        return handle;
    }

    /**
     * Pauses publishing: the local audio and video tracks stop (the session stays). Does nothing before
     * attach.
     */
    public void pause(){
        if (handle != null) {
            handle.disableAudio();
            handle.disableVideo();
        }
    }

    /**
     * Leaving: closes the peer connections and ends the Janus session.
     */
    public void release(){
        callback = null;
        janus.shutdown();
    }

    /**
     * Stores the listener that later receives onRoomJoined, then returns whatever JanusClient
     * reports for setting up media.
     */
    public boolean start(Context context, boolean isPublisher, boolean videoCall, boolean isDataOnly, RoomEventListener callback) {
        this.callback = callback;
        return janus.initializeMediaContext(context,isPublisher,videoCall,isDataOnly);
    }

    public class VideoRoomCallbacks implements PluginCallbacks {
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
            // Each new session attaches a fresh VideoRoomHandle with false; the error-426 path
            // below passes true.
            janus.attach(new VideoRoomHandle(false));
        }

        @Override
        public void onCallbackError(String message) {
        }
        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }
        @Override
        public void onDestroy() {
        }
    }

    public class VideoRoomHandle implements PluginListener {
        public VideoRoomHandle(boolean reconnected) {
        }

        private void attachPublisher(BigInteger publisherId) {
            // Example with one pooled renderer: publisher A takes it and is subscribed. Publisher
            // B then finds the pool empty and is skipped. If A is listed again, it reuses its
            // mapped renderer and gets a new SubscriberHandle.
            if (!feedRenderers.containsKey(publisherId)) {
                if (freeRenderers.isEmpty()) {
                    return;
                }else{
                    feedRenderers.put(publisherId, freeRenderers.pop());
                }

            }
            janus.attach(new SubscriberHandle(publisherId, (SurfaceViewRenderer)feedRenderers.get(publisherId)));
        }

        @Override
        public PluginType getPlugin() {
            return PluginType.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onAttached(JanusPluginHandle handle) {
            MediaController.this.handle = handle;
            // The request goes as raw JSON over the app socket, not through the plugin handle,
            // using the ids held by JanusSession.
            socket.send("{\"code\":\"create_room\",\"handle\":" + JanusSession.handleId + ",\"session\":" + JanusSession.sessionId + "}");
        }

        private void configure() {
            // handle here is the outer MediaController field, since this class has none. Before
            // the plugin attaches, no offer is made.
            if (handle != null) {
                handle.createOffer(new JsepCallback() {
                    @Override
                    public JSONObject getJsep() {
                        return null;
                    }

                    @Override
                    public Boolean useTrickle() {
                        return true;
                    }

                    @Override
                    public MediaConfig getMediaConfig(){
                        // The offer receives no audio or video and sends audio.
                        MediaConfig mediaConfig = new MediaConfig();
                        mediaConfig.setReceiveAudio(false);
                        mediaConfig.setReceiveVideo(false);
                        mediaConfig.setSendAudio(true);
                        return mediaConfig;
                    }

                    @Override
                    public void onJsepCreated(JSONObject jsep){
                        JSONObject publish = new JSONObject();
                        JSONObject body = new JSONObject();
                        try {
                            // The configure request carries the offer with both audio and video
                            // flags set. A JSON failure drops it without a send.
                            body.put("request", "configure");
                            body.put("audio", true);
                            body.put("video", true);
                            publish.put("message", body);
                            publish.put("jsep", jsep);
                            handle.sendMessage(new JanusRequest(publish));
                        } catch (Exception e) {
                            return;
                        }
                    }

                    @Override
                    public void onCallbackError(String error){
                    }
                });
            }
        }

        @Override
        public void onMessage(JSONObject message, JSONObject jsep) {
            try{
                // getInt throws when error_code is absent, so ordinary messages pass through the
                // empty catch. Code 426 attaches a new handle, and parsing then continues below.
                if (message.getInt("error_code") == 426) {
                    janus.attach(new VideoRoomHandle(true));

                }
            }catch (JSONException e){}
            try{
                // A message without a videoroom field throws here and skips the rest, including
                // any jsep it carries.
                String event = message.getString("videoroom");
                if (event.equals("joined")) {
                    // Ids are read as strings and parsed to BigInteger. room is what every later
                    // SubscriberHandle joins.
                    publisherId = new BigInteger(message.getString("id"));
                    privateId = new BigInteger(message.getString("private_id"));
                    room = message.getLong("room");
                    // Publishing starts before existing publishers are subscribed, and the
                    // listener hears of the join last, with the id narrowed to long.
                    this.configure();
                    if (message.has("publishers")){
                        JSONArray list = message.getJSONArray("publishers");
                        for (int i=0; i<list.length(); i ++) {
                            JSONObject publisher = list.getJSONObject(i);
                            BigInteger feedId = new BigInteger(publisher.getString("id"));
                            attachPublisher(feedId);
                        }
                    }
                    callback.onRoomJoined(publisherId.longValue());
                } else if (event.equals("destroyed")) {
                    // nothing to do when the room is destroyed
                } else if (event.equals("event")) {
                    // Later events that list publishers are subscribed the same way. Leaving and
                    // unpublished notices change nothing, so their renderers stay mapped.
                    if (message.has("publishers")){
                        JSONArray list = message.getJSONArray("publishers");
                        for (int i=0; i<list.length(); i ++) {
                            JSONObject publisher = list.getJSONObject(i);
                            BigInteger feedId = new BigInteger(publisher.getString("id"));
                            attachPublisher(feedId);
                        }
                    }else if (message.has("leaving")) {

                    }else if (message.has("unpublished")) {

                    }
                }
                // Any jsep goes to the publisher handle, whichever event branch ran.
                if (jsep != null) {
                    handle.handleRemoteJsep(new JanusEvent(null, jsep, false));
                }
            }catch (Exception e){}
        }

        @Override
        public void onRemoteStream(MediaStream stream) {

        }

        @Override
        public void onLocalStream(MediaStream stream) {
            // The first local video track goes to the main renderer. remoteRenderer stays in the
            // pool for remote feeds.
            stream.videoTracks.get(0).setEnabled(true);
            stream.videoTracks.get(0).addSink(renderer);
        }

        @Override
        public void onDetached() {}

        @Override
        public void onCallbackError(String error) {}
    }

    /**
     * Subscriber for one remote feed, joining the room as its subscriber once attached.
     */
    class SubscriberHandle implements PluginListener {
        /**
         * This subscriber's own plugin handle, separate from the outer publisher handle.
         */
        private JanusPluginHandle handle = null;
        private final SurfaceViewRenderer renderer;
        private final BigInteger feedId;

        public SubscriberHandle(BigInteger feedId, SurfaceViewRenderer renderer){
            this.renderer = renderer;
            this.feedId = feedId;
        }

        @Override
        public PluginType getPlugin(){
            return PluginType.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onAttached(JanusPluginHandle handle){
            this.handle = handle;
            try {
                JSONObject request = new JSONObject();
                JSONObject body = new JSONObject();
                body.put("request", "join");
                // The join uses the outer room, which stays 0 until a joined event sets it, and
                // the feed this handle was built for. A JSON failure sends nothing.
                body.put("room", room);
                body.put("ptype", "subscriber");
                body.put("feed", feedId);
                request.put("message", body);
                handle.sendMessage(new JanusRequest(request));
            } catch (Exception e) {
                return;
            }
        }

        @Override
        public void onMessage(JSONObject message, JSONObject jsep){

        }

        @Override
        public void onRemoteStream(MediaStream stream){
            return;
        }

        @Override
        public void onLocalStream(MediaStream stream){
            return;
        }

        @Override
        public void onDetached(){
            return;
        }

        @Override
        public void onCallbackError(String reason){
            return;
        }
    }
}
