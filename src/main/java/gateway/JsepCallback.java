package gateway;

import org.json.JSONObject;

/**
 * One offer or answer to make on a plugin handle: the remote jsep to answer (null for an offer), the media
 * to send and receive, and where the result goes.
 */
public interface JsepCallback {
    JSONObject getJsep();

    Boolean useTrickle();

    MediaConfig getMediaConfig();

    /**
     * jsep is {"type": "offer"|"answer", "sdp": ...}, ready to go with a message.
     */
    void onJsepCreated(JSONObject jsep);

    /**
     * Gets the exception's message, which is the text "null" when the exception had none.
     */
    void onCallbackError(String error);
}
