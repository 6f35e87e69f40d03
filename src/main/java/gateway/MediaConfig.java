package gateway;

import org.webrtc.CameraVideoCapturer;

/**
 * What an offer or answer sends and receives. By default audio and video (the front camera) are sent and
 * both are received.
 */
public class MediaConfig {
    boolean sendAudio = true;
    boolean receiveAudio = true;
    boolean receiveVideo = true;
    /**
     * Every config makes its own capturer, even one that later calls setVideo(null). Sending and
     * receiving are set independently.
     */
    CameraVideoCapturer video = new CameraVideoCapturer();

    public void setSendAudio(boolean sendAudio) {
        this.sendAudio = sendAudio;
    }

    public void setReceiveAudio(boolean receiveAudio) {
        this.receiveAudio = receiveAudio;
    }

    public void setReceiveVideo(boolean receiveVideo) {
        this.receiveVideo = receiveVideo;
    }

    /**
     * The camera the sent video comes from; null sends no video.
     */
    public void setVideo(CameraVideoCapturer video) {
        this.video = video;
    }
}
