package listener;

/**
 * What the Janus clients (janus.Payload, janus.MediaController) tell the stream room. The
 * clients call these from their own threads.
 */
public interface RoomEventListener {

    /**
     * The publisher joined the video room; the id is the publisher id Janus gave it.
     */
    void onRoomJoined(long publisherId);

    /**
     * The streaming plugin is attached, so the room can ask its server to start watching.
     */
    void onPluginAttached();

    /**
     * The remote stream arrived and is drawn.
     */
    void onStreamReady();

    /**
     * The streaming plugin reported the stream stopped.
     */
    void onStopped();

    /**
     * Sends the session and handle ids to the room server, which asks Janus to watch for them.
     */
    void sendWatchStream();

    /**
     * Starts the room's periodic tasks once the stream is up.
     */
    void onRoomReady();

    /**
     * Pauses the room's own stream when the watched one stops.
     */
    void pauseStream();
}
