package gateway;

import java.util.List;

/**
 * What a JanusClient asks of its owner (the server address) and tells it about its session. Calls come on
 * the main looper.
 */
public interface PluginCallbacks {
    String getServerUri();

    List getIceServers();

    Boolean isIpv6Enabled();

    /**
     * The session exists: plugins can be attached now.
     */
    void onSessionCreated();

    /**
     * Errors of the session itself; a handle's errors go to PluginListener.onCallbackError.
     */
    void onCallbackError(String message);

    Integer getMaxPollEvents();

    /**
     * The session is gone (shut down, or timed out on the server).
     */
    void onDestroy();
}
