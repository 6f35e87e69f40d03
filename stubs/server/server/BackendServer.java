// Backend replacement: stands in for the app's server, which cannot be had. A plain Java program that
// serves the app's HTTP API, pages, images and its room and toy WebSockets on one loopback port, doing the
// work in memory. By hand: java -cp <classes and libraries> server.BackendServer (port: -Ddarkforest.port,
// default 8080). Tests: BackendServer.start(0), then baseUrl() and the hooks below, and stop().
package server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths (the URL layout of config.AppConstants): /api?code=N, /captcha (PNG + Set-Cookie sid=...), /freechat,
 * /streamids, /upgrade.json, /turn/auth, /black.json, /stats, /pay/mb/buy.aspx, /pay/mbcn/buy.aspx and their
 * buy101 form pages, /page/{eula,privacy,faq,announcement,member,admin,service}[?lang=cn], /files/* (generated PNGs
 * for .png/.jpg/.webp, the Lottie animation for .json, placeholder bytes otherwise), and the WebSockets /liveroom,
 * /liveroom/datachannel and /proxy (see RoomHub). Settings are system properties darkforest.*: port (8080),
 * latest_version (2024050701), janus_url (ws://localhost:8188/), mountpoint (1), janus_room (100002), talk_cd_ms (2000), free_messages (3),
 * message_window (3600 s), review_quota (2), free_chat_seconds (600), festival ("").
 */
public class BackendServer {
    private static Properties settings;

    private final MockWebServer http = new MockWebServer();
    private final JanusBridge janus = new JanusBridge();
    private volatile Store store;
    private Api api;
    private RoomHub hub;
    private int freeChatSeconds = intSetting("free_chat_seconds", 600);
    private final byte[] turnSecret = Long.toHexString(System.nanoTime()).getBytes();

    public static void main(String[] args) throws Exception {
        BackendServer server = start(intSetting("port", 8080));
        System.out.println("Backend replacement serving on " + server.baseUrl() + " (Janus: " + server.janus.url + ")");
        Thread.currentThread().join();
    }

    /** Starts on this loopback port (0 = any free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.serve(request);
            }
        });
        server.http.start(InetAddress.getByName("127.0.0.1"), port);
        int bound = server.http.getPort();
        Store store = new Store("http://localhost:" + bound, "localhost:" + bound);
        synchronized (store) {
            server.hub = new RoomHub(store, server.janus);
            server.api = new Api(store, server.hub);
            server.store = store;
        }
        return server;
    }

    public String baseUrl() {
        return "http://localhost:" + http.getPort();
    }

    public int port() {
        return http.getPort();
    }

    public void stop() throws IOException {
        janus.shutdown();
        http.shutdown();
    }

    private MockResponse serve(RecordedRequest request) {
        Store store = this.store;
        HttpUrl url = request.getRequestUrl();
        if (store == null || url == null) {
            return new MockResponse().setResponseCode(503);
        }
        String path = url.encodedPath(), cookie = request.getHeader("cookie");
        try {
            // MockWebServer keeps every request for takeRequest(); nobody reads them here, so drop this one.
            http.takeRequest(0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (path.startsWith("/liveroom/datachannel")) {
                return new MockResponse().withWebSocketUpgrade(hub.dataChannel(RoomHub.intOf(url.queryParameter("room"), -1)));
            }
            if (path.startsWith("/liveroom")) {
                return new MockResponse().withWebSocketUpgrade(hub.roomSocket());
            }
            if (path.startsWith("/proxy")) {
                return new MockResponse().withWebSocketUpgrade(hub.toySocket(RoomHub.intOf(url.queryParameter("room"), -1),
                        RoomHub.intOf(url.queryParameter("uuid"), -1)));
            }
            synchronized (store) {
                switch (path) {
                    case "/api":
                        // A POST's form body (login and sign-up send the password there) is read as more query.
                        String form = request.getBody().readUtf8();
                        return json(api.handle(form.isEmpty() ? url : url.newBuilder().encodedQuery(url.encodedQuery() + "&" + form).build(), cookie).toString());
                    case "/captcha":
                        String value = store.newCaptcha();
                        return png(Pages.png(store.session(value).captcha, 120, 40, true))
                                .setHeader("Set-Cookie", Store.COOKIE + "=" + value + "; Path=/");
                    case "/freechat":
                        String key = Store.cookieValue(cookie);
                        if (!store.freeChat.containsKey(key)) {
                            store.freeChat.put(key, System.currentTimeMillis());
                        }
                        boolean free = System.currentTimeMillis() - store.freeChat.get(key) < freeChatSeconds * 1000L;
                        return json(new JSONObject().put("status", free ? 1 : 0).put("second", freeChatSeconds).toString());
                    case "/streamids":
                        JSONArray ids = new JSONArray();
                        for (JSONObject s : store.streamers.values()) {
                            if (s.getInt("roomState") != 0) {
                                ids.put(new JSONObject().put("id", s.getInt("id")).put("mountpoint", janus.mountpoint));
                            }
                        }
                        return json(ids.toString());
                    case "/upgrade.json":
                        return json(Pages.upgrade(store).toString());
                    case "/turn/auth":
                        return json(turnCredentials().toString());
                    case "/black.json":
                        return json(new JSONObject().put("black_puber", "").toString());
                    case "/stats":
                        JSONObject entry = new JSONObject();
                        for (String name : url.queryParameterNames()) {
                            entry.put(name, url.queryParameter(name));
                        }
                        store.stats.add(entry);
                        return json(Api.ok().toString());
                    default:
                        break;
                }
                Store.User u = store.user(cookie);
                if (path.startsWith("/pay/")) {
                    return html(Pages.pay(url, u));
                }
                if (path.startsWith("/page/")) {
                    String page = Pages.page(path.substring(6), "cn".equals(url.queryParameter("lang")), store, u);
                    return page == null ? new MockResponse().setResponseCode(404) : html(page);
                }
                if (path.startsWith("/files/")) {
                    return file(path.substring(7));
                }
            }
            return new MockResponse().setResponseCode(404).setBody("Not found: " + path);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private MockResponse file(String name) {
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.endsWith(".json")) {
            return json(Pages.LOTTIE);
        }
        if (base.endsWith(".png") || base.endsWith(".jpg") || base.endsWith(".webp")) {
            return png(Pages.png(base.replaceAll("\\.\\w+$", ""), 160, 160, false));
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(new byte[64]));
    }

    /** TURN REST credentials: username "expiry:darkforest", password base64(HMAC-SHA1(secret, username)). */
    private JSONObject turnCredentials() throws JSONException {
        String username = (System.currentTimeMillis() / 1000 + 86400) + ":darkforest";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            String password = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes()));
            return new JSONObject().put("username", username).put("password", password).put("ttl", 86400)
                    .put("uris", new JSONArray().put("turn:localhost:3478"));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static MockResponse png(byte[] bytes) {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(bytes));
    }

    /** A setting: system property darkforest.KEY, else KEY in settings.properties on the classpath, else fallback. */
    static synchronized String setting(String key, String fallback) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = BackendServer.class.getResourceAsStream("/settings.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (IOException ignored) {
            }
        }
        return System.getProperty("darkforest." + key, settings.getProperty(key, fallback));
    }

    static int intSetting(String key, int fallback) {
        return Integer.parseInt(setting(key, "" + fallback));
    }

    // ---- Hooks for tests: state only a test may set or read ----

    /** The captcha drawn for a cookie ("sid=..; Path=/" or the value). */
    public String captchaFor(String cookie) {
        synchronized (store) {
            Store.Session s = store.session(cookie);
            return s == null ? null : s.captcha;
        }
    }

    /** The account logged in with this cookie, or null. */
    public String loggedInAccount(String cookie) {
        synchronized (store) {
            Store.User u = store.user(cookie);
            return u == null ? null : u.account;
        }
    }

    /** Adds an account (as code 51 would, without captcha); returns its number, which is also its room uuid. */
    public int addUser(String account, String password, String nick, String email) {
        synchronized (store) {
            return store.addUser(account, password, nick, email).no;
        }
    }

    public int userNo(String account) {
        synchronized (store) {
            return store.users.get(account).no;
        }
    }

    /** The only way points arrive: the payment page never completes a purchase. */
    public void creditPoints(String account, int points) {
        synchronized (store) {
            store.users.get(account).points += points;
        }
    }

    public int points(String account) {
        synchronized (store) {
            return store.users.get(account).points;
        }
    }

    public boolean follows(String account, int streamerId) {
        synchronized (store) {
            return store.users.get(account).follows.contains(streamerId);
        }
    }

    /** The token a test sends in PuberVerify to act as this streamer on /liveroom. */
    public String streamerToken(int streamerId) {
        synchronized (store) {
            return store.streamerTokens.get(streamerId);
        }
    }

    /** Room state as code 6 gives it: 0 resting, 1/2 many-viewer, 4 private waiting, 6 busy, 8 free, 9 lobby. */
    public void setRoomState(int streamerId, int state) {
        synchronized (store) {
            try {
                store.streamers.get(streamerId).put("roomState", state);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The streamer writes a private message to the account (unread until code 1601 reads it). */
    public void streamerMessage(int streamerId, String account, String text) {
        synchronized (store) {
            store.conversation(store.users.get(account), streamerId).messages.add(store.message("model", text));
        }
    }

    /** The texts of the account's messages with a streamer, oldest first ("*-Gift-Msg-N*" marks a gift). */
    public List<String> messages(String account, int streamerId) {
        synchronized (store) {
            List<String> texts = new ArrayList<>();
            for (JSONObject m : store.conversation(store.users.get(account), streamerId).messages) {
                texts.add(m.optString("type") + ": " + m.optString("content"));
            }
            return texts;
        }
    }

    public void setFestival(String festival) {
        synchronized (store) {
            store.festival = festival;
        }
    }

    public void setLatestVersion(long version) {
        synchronized (store) {
            store.latestVersion = version;
        }
    }

    public void addNews(String text) {
        synchronized (store) {
            store.news.add(text);
        }
    }

    /** Banner 1..3 of codes 81..83; an empty text means "none". */
    public void setBanner(int number, String text) {
        synchronized (store) {
            store.banners[number - 1] = text;
        }
    }

    /** Free-chat seconds per cookie, counted from its first /freechat check (0: used up at once). */
    public void setFreeChatSeconds(int seconds) {
        synchronized (store) {
            freeChatSeconds = seconds;
        }
    }

    /** The password-reset mails code 4 "sent". */
    public List<String> mails() {
        synchronized (store) {
            return new ArrayList<>(store.mails);
        }
    }

    /**
     * Stops the streamer's video: Janus's mountpoint is destroyed (its viewers get "stopped") and made again
     * empty; returns when Janus has done both.
     */
    public void stopStream() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] failed = new String[1];
        janus.restartMountpoint(new JanusBridge.Reply() {
            @Override
            public void done(JSONObject answer, String error) {
                failed[0] = error;
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS) || failed[0] != null) {
            throw new IllegalStateException("Janus did not restart the mountpoint: " + failed[0]);
        }
    }

    /** The /stats reports received, each as its JSON of query parameters. */
    public List<String> stats() {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (JSONObject s : store.stats) {
                list.add(s.toString());
            }
            return list;
        }
    }
}
