package gateway;

import org.json.JSONObject;

/**
 * A message for a plugin handle: {"message": plugin body, "jsep": optional offer or answer}.
 */
public class JanusRequest {
    final JSONObject request;

    /**
     * The object is kept as given; JSON errors show only when sendMessage sends it.
     */
    public JanusRequest(JSONObject request) {
        this.request = request;
    }
}
