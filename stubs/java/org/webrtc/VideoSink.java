// Stand-in for org.webrtc.VideoSink (Google WebRTC): the device's video pipeline is not rebuilt here, so a
// sink is only something a VideoTrack is attached to; no frames are delivered.
package org.webrtc;

/**
 * Declares no onFrame(VideoFrame), which WebRTC's VideoSink requires of every sink.
 */
public interface VideoSink {
}
