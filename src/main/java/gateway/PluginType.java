package gateway;

/**
 * The Janus plugins the app attaches to, with the package name Janus knows them by.
 */
public enum PluginType {
    JANUS_VIDEO_ROOM("janus.plugin.videoroom"),
    JANUS_STREAMING("janus.plugin.streaming");

    private final String packageName;

    /**
     * Must match the plugin's name on the Janus server, character for character.
     */
    PluginType(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
