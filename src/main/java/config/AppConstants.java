package config;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import okhttp3.WebSocket;

/**
 * Settings, addresses and run-time state shared by every screen. The addresses are built once,
 * when the class loads, from settings.properties on the classpath (keys base_url and janus_url);
 * the system properties darkforest.base_url and darkforest.janus_url win over the file, so they
 * must be set before anything touches this class.
 */
public class AppConstants {

    public static final String baseUrl;
    /**
     * "wss://" when the base address is https, "ws://" otherwise. The room and toy socket
     * addresses built from the streamer's host start with it.
     */
    public static final String socketScheme;
    /**
     * Host of the base address. Streams served from a host containing it are stopped on the
     * server before the room is left.
     */
    public static final String streamHost;
    /**
     * The Janus gateway's WebSocket address.
     */
    public static String serverUri;
    public static List iceServers = new ArrayList();

    static {
        Properties settings = new Properties();
        try {
            // Loaded from the classpath root. With no file, the defaults below are used.
            InputStream in = AppConstants.class.getResourceAsStream("/settings.properties");
            if (in != null) {
                settings.load(in);
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The system property wins over the file, and the file wins over the built-in default.
        String base = System.getProperty("darkforest.base_url", settings.getProperty("base_url", "http://localhost:8080"));
        // A trailing slash would double the one every path below starts with.
        while (base.endsWith("/")) {
            // For example, a base ending in "/" would give "//api" once "/api" is appended, and a
            // base ending in "//" loses both slashes.
            base = base.substring(0, base.length() - 1);
        }
        baseUrl = base;
        // The Janus address is used whole, trailing slash included.
        serverUri = System.getProperty("darkforest.janus_url", settings.getProperty("janus_url", "ws://localhost:8188/"));
        socketScheme = base.startsWith("https") ? "wss://" : "ws://";
        String host;
        try {
            // A base that is not a valid URI, or has no host, leaves streamHost as "localhost".
            host = new URI(base).getHost();
        } catch (Exception e) {
            host = null;
        }
        streamHost = host == null ? "localhost" : host;
    }

    // Backend addresses
    public static String apiUrl = baseUrl + "/api";
    /**
     * These initializers, like apiUrl above, must stay below the static block. Static initializers
     * run in text order, and baseUrl is assigned only there.
     */
    public static String captchaUrl = baseUrl + "/captcha";
    public static String freeChatUrl = baseUrl + "/freechat";
    public static String streamIdsUrl = baseUrl + "/streamids";
    public static String upgradeUrl = baseUrl + "/upgrade.json";
    public static String iceAuthUrl = baseUrl + "/turn/auth";
    public static String blockListUrl = baseUrl + "/black.json";
    /**
     * Ends with "?" so callers can append query parameters directly.
     */
    public static String statsUrl = baseUrl + "/stats?";
    public static String payUrl = baseUrl + "/pay/mb/buy.aspx";
    public static String payCnUrl = baseUrl + "/pay/mbcn/buy.aspx";
    public static String payFormUrl = baseUrl + "/pay/mb/buy101/2-a-1-s-x_.aspx";
    public static String stickerUrl = baseUrl + "/files/sticker_";
    public static String adminMessageUrl = baseUrl + "/page/admin";
    public static String serviceMessageUrl = baseUrl + "/page/service";

    // Member, legal and help pages in the default language and in Chinese
    public static String eula = baseUrl + "/page/eula";
    public static String eulaCn = baseUrl + "/page/eula?lang=cn";
    public static String privacy = baseUrl + "/page/privacy";
    public static String privacyCn = baseUrl + "/page/privacy?lang=cn";
    public static String member = baseUrl + "/page/member";
    public static String memberCn = baseUrl + "/page/member?lang=cn";
    public static String announcement = baseUrl + "/page/announcement";
    public static String announcementCn = baseUrl + "/page/announcement?lang=cn";
    public static String faq = baseUrl + "/page/faq";
    public static String faqCn = baseUrl + "/page/faq?lang=cn";

    /**
     * The pages for the chosen language; the login and language screens switch them.
     */
    public static String eulaUrl = eula;
    /**
     * Each of these starts at the default language's page.
     */
    public static String privacyUrl = privacy;
    public static String memberUrl = member;
    public static String announcementUrl = announcement;
    public static String faqUrl = faq;

    /**
     * Written by the streamer page from the streamer's host before the room opens: the toy
     * socket address (proxyUrl), the room socket address (liveRoomUrl) and the first label of
     * the host (serverPrefix, "mbcn" for the Chinese servers).
     */
    public static String proxyUrl = "";
    public static String liveRoomUrl = "";
    public static String serverPrefix = "";

    // Run-time state
    /**
     * The member number from login, sent as "no".
     */
    public static int userNo = 0;
    /**
     * The member's id in the stream room, compared with the uuid of room messages.
     */
    public static int userUuid = 0;
    public static int loginState = 0;
    /**
     * A dialog left for the streamer page to show when it comes back (1 chat over, 2 the room
     * was closed with pendingDialogMessage as the reason, ...). 0 means none.
     */
    public static int pendingDialogType = 0;
    public static String pendingDialogMessage = "";
    /**
     * The same code for the main screen, which reloads its lists when it is not 0.
     */
    public static int errorCode = 0;
    public static String errorMessage = "";

    /**
     * The stream room's socket; null while no room is open.
     */
    private static WebSocket socket;
    /**
     * The toy socket of a timed toy session.
     */
    private static WebSocket toySocket;

    /**
     * getSocket, getWebSocket and getRoomSocket all return the same room socket.
     */
    public static WebSocket getSocket() {
        return socket;
    }

    /**
     * Passing null marks no room as open. The previous socket is not closed here.
     */
    public static void setSocket(WebSocket webSocket) {
        socket = webSocket;
    }

    public static WebSocket getWebSocket() {
        return socket;
    }

    public static WebSocket getRoomSocket() {
        return socket;
    }

    public static WebSocket getToySocket() {
        return toySocket;
    }

    /**
     * Only the reference is replaced. The previous toy socket is not closed here.
     */
    public static void setToySocket(WebSocket webSocket) {
        toySocket = webSocket;
    }
}
