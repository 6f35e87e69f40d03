// Stand-in for org.webrtc.CameraVideoCapturer (Google WebRTC): the device camera a sent video track comes
// from. It captures nothing; it only records which camera (front or back) is in use.
package org.webrtc;

public class CameraVideoCapturer {
    private boolean frontFacing = true;

    /**
     * Switches at once. In WebRTC, switchCamera takes a CameraSwitchHandler and switches
     * asynchronously.
     */
    public void switchCamera() {
        frontFacing = !frontFacing;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }
}
