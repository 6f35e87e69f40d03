// Stand-in for org.webrtc.AudioTrack (Google WebRTC): a plain track object that records whether it is
// enabled; it carries no audio.
package org.webrtc;

public class AudioTrack {
    private boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
