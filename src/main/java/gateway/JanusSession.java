package gateway;

/**
 * The ids of the Janus session and plugin handle made last, which the room sends to the backend
 * (create_room, watchStream) so that it can drive Janus for the app.
 */
public class JanusSession {
    /**
     * Static and process-wide: each new session overwrites these, so they describe only the latest
     * one.
     */
    public static String serverUrl;
    public static long sessionId;
    /**
     * Set just before PluginListener.onAttached.
     */
    public static long handleId;
    /**
     * The client whose session was made last; null once released.
     */
    public static JanusClient current;
}
