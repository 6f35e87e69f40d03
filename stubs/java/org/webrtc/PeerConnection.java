// Stand-in for org.webrtc.PeerConnection (Google WebRTC): ICE, DTLS and media do not run here. An offer or
// answer is SDP text built from the local streams added and what is asked to be received (with ICE
// credentials and a DTLS fingerprint, so that a real Janus accepts it); setting a remote description that
// sends audio or video gives the observer a remote stream with one track per sent section.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public static class IceServer {
        public final String username;

        /**
         * The uri and password are dropped here. WebRTC uses them to reach the ICE server.
         */
        public IceServer(String uri, String username, String password) {
            this.username = username;
        }
    }

    /**
     * Told of the remote stream when a remote description that sends media is set.
     */
    public interface Observer {
        void onAddStream(MediaStream stream);
    }

    /**
     * One m= section of an SDP: its kind, port, transport, formats and attributes.
     */
    private static class Section {
        String kind;
        int port;
        String proto;
        String formats;
        String mid;
        String direction = "sendrecv";
        final List<String> attributes = new ArrayList<>();

        boolean sends() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }

        boolean receives() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
        }

        /**
         * The value of the first "a=name:pt ..." attribute for the payload type, or null.
         */
        String attribute(String name, String pt) {
            for (String attribute : attributes) {
                if (attribute.startsWith(name + ":" + pt + " ")) {
                    return attribute.substring(name.length() + pt.length() + 2);
                }
            }
            return null;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final String iceUfrag = randomText(8);
    private final String icePwd = randomText(24);
    /**
     * These are random bytes, not the hash of a certificate as in WebRTC. No DTLS runs here, so
     * nothing checks them.
     */
    private final String fingerprint = randomFingerprint();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int version = 1;
    private SessionDescription remoteDescription;
    private boolean closed = false;

    public PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addStream(MediaStream stream) {
        localStreams.add(stream);
    }

    /**
     * An audio section when audio is sent or wanted, then a video section likewise: Opus and VP8.
     */
    public SessionDescription createOffer(boolean receiveAudio, boolean receiveVideo) {
        checkOpen();
        boolean sendAudio = sends("audio");
        boolean sendVideo = sends("video");
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        if (sendAudio || receiveAudio) {
            appendSection(body, "audio", "111", "opus/48000/2", "minptime=10;useinbandfec=1", String.valueOf(mids.size()),
                    direction(sendAudio, receiveAudio), "actpass");
            mids.add(String.valueOf(mids.size()));
        }
        if (sendVideo || receiveVideo) {
            appendSection(body, "video", "96", "VP8/90000", null, String.valueOf(mids.size()),
                    direction(sendVideo, receiveVideo), "actpass");
            mids.add(String.valueOf(mids.size()));
        }
        return new SessionDescription(SessionDescription.Type.OFFER, header(mids) + body);
    }

    /**
     * Answers the remote offer section by section, in its order and with its mids, taking the first
     * format of each; sections other than audio and video are rejected.
     */
    public SessionDescription createAnswer(boolean receiveAudio, boolean receiveVideo) {
        checkOpen();
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            throw new IllegalStateException("no remote offer to answer");
        }
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        for (Section section : parse(remoteDescription.description)) {
            boolean media = section.kind.equals("audio") || section.kind.equals("video");
            if (!media || section.port == 0) {
                body.append("m=").append(section.kind).append(" 0 ").append(section.proto).append(" ")
                        .append(section.formats).append("\r\n")
                        .append("c=IN IP4 0.0.0.0\r\n")
                        .append("a=mid:").append(section.mid).append("\r\n");
                continue;
            }
            boolean receive = section.kind.equals("audio") ? receiveAudio : receiveVideo;
            String pt = section.formats.split(" ")[0];
            appendSection(body, section.kind, pt, section.attribute("rtpmap", pt), section.attribute("fmtp", pt), section.mid,
                    direction(sends(section.kind) && section.receives(), receive && section.sends()), "active");
            mids.add(section.mid);
        }
        return new SessionDescription(SessionDescription.Type.ANSWER, header(mids) + body);
    }

    /**
     * Applies the description at once, with no SdpObserver and no check of the SDP. WebRTC reports
     * success or failure to an observer asynchronously.
     */
    public void setRemoteDescription(SessionDescription description) {
        checkOpen();
        remoteDescription = description;
        MediaStream stream = new MediaStream();
        for (Section section : parse(description.description)) {
            if (!section.sends()) {
                continue;
            }
            if (section.kind.equals("audio")) {
                stream.audioTracks.add(new AudioTrack());
            } else if (section.kind.equals("video")) {
                stream.videoTracks.add(new VideoTrack());
            }
        }
        if (stream.audioTracks.size() > 0 || stream.videoTracks.size() > 0) {
            observer.onAddStream(stream);
        }
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        close();
        localStreams.clear();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("peer connection closed");
        }
    }

    private boolean sends(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? stream.audioTracks.size() > 0 : stream.videoTracks.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) {
            return "sendrecv";
        }
        if (send) {
            return "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    private String header(List<String> mids) {
        return "v=0\r\n"
                + "o=- " + sessionId + " " + (version++) + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + (mids.isEmpty() ? "" : "a=group:BUNDLE " + String.join(" ", mids) + "\r\n")
                + "a=msid-semantic: WMS *\r\n";
    }

    private void appendSection(StringBuilder body, String kind, String pt, String rtpmap, String fmtp, String mid,
                               String direction, String setup) {
        body.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(pt).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n")
                .append("a=rtcp-mux\r\n");
        if (rtpmap != null) {
            body.append("a=rtpmap:").append(pt).append(" ").append(rtpmap).append("\r\n");
        }
        if (fmtp != null) {
            body.append("a=fmtp:").append(pt).append(" ").append(fmtp).append("\r\n");
        }
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ", 4);
                section = new Section();
                section.kind = parts[0];
                section.port = Integer.parseInt(parts[1]);
                section.proto = parts[2];
                section.formats = parts.length > 3 ? parts[3] : "";
                section.mid = String.valueOf(sections.size());
                sections.add(section);
            } else if (section != null && line.startsWith("a=")) {
                String attribute = line.substring(2);
                if (attribute.startsWith("mid:")) {
                    section.mid = attribute.substring(4);
                } else if (attribute.equals("sendrecv") || attribute.equals("sendonly") || attribute.equals("recvonly")
                        || attribute.equals("inactive")) {
                    section.direction = attribute;
                } else {
                    section.attributes.add(attribute);
                }
            }
        }
        return sections;
    }

    private static String randomText(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    private static String randomFingerprint() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            text.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        return text.toString();
    }
}
