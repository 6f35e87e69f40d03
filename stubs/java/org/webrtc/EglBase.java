// Stand-in for org.webrtc.EglBase (Google WebRTC): nothing is rendered here, so there is no EGL context
// behind it; create() gives the object the room keeps.
package org.webrtc;

public class EglBase {
    public static EglBase create() {
        return new EglBase();
    }
}
