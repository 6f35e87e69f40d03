package gateway;

import org.json.JSONObject;

/**
 * A jsep that came from Janus, to be applied to a plugin handle with handleRemoteJsep.
 */
public class JanusEvent implements JsepCallback {
    private final MediaConfig mediaConfig;
    private final JSONObject jsep;
    private final boolean trickle;

    public JanusEvent(MediaConfig mediaConfig, JSONObject jsep, boolean trickle) {
        this.mediaConfig = mediaConfig;
        this.jsep = jsep;
        this.trickle = trickle;
    }

    @Override
    public JSONObject getJsep() {
        return jsep;
    }

    @Override
    public Boolean useTrickle() {
        return trickle;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    /**
     * Left empty: handleRemoteJsep only reads getJsep, and its errors reach the handle's listener
     * through onError instead of this callback.
     */
    @Override
    public void onJsepCreated(JSONObject jsep) {
    }

    @Override
    public void onCallbackError(String error) {
    }
}
