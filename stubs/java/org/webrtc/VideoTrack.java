// Stand-in for org.webrtc.VideoTrack (Google WebRTC): a plain track object that records whether it is
// enabled and which sinks it was added to; it carries no video.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private boolean enabled = true;
    /**
     * The sinks (renderers) this track was added to, in order.
     */
    public final List<VideoSink> sinks = new ArrayList<>();

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * A null sink is stored here, while WebRTC throws IllegalArgumentException.
     */
    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }
}
