package gateway;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * One attached plugin handle's listener. Calls come on the main looper.
 */
public interface PluginListener {
    PluginType getPlugin();

    /**
     * JanusSession.handleId already holds this handle's id.
     */
    void onAttached(JanusPluginHandle handle);

    /**
     * message is the plugin's data (plugindata.data); jsep is the offer or answer that came with it, or null.
     */
    void onMessage(JSONObject message, JSONObject jsep);

    /**
     * Not called when the remote side sends no media.
     */
    void onRemoteStream(MediaStream stream);

    /**
     * At most once per handle, since the local stream is made only once.
     */
    void onLocalStream(MediaStream stream);

    void onDetached();

    void onCallbackError(String error);
}
