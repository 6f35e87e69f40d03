// Backend replacement: stands in for the app's server. This file holds its data, in memory only:
// accounts and cookie sessions, streamers, gifts, coupons, messages, reviews, envelopes, news.
package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server's state. Every reader and writer holds the Store's lock (synchronized (store)). */
public class Store {
    /** The only system and web numbers this server knows (the app sends sys=1, web=1). */
    static final int SYS = 1, WEB = 1;
    static final String COOKIE = "sid";

    static class User {
        int no, points, rewardLevel;
        String account, password, nick, email;
        Set<Integer> follows = new HashSet<>();
    }

    /** One cookie: the captcha last drawn for it and the user logged in with it. */
    static class Session {
        String captcha;
        User user;
    }

    /** The messages between one user and one streamer. */
    static class Conversation {
        String code;
        List<JSONObject> messages = new ArrayList<>();
        int used;               // free messages sent in the current window
        long windowStart;
    }

    static class Envelope {
        int left, shares;
        Set<Integer> takers = new HashSet<>();
    }

    final String base, host;
    final Random random = new SecureRandom();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> streamers = new LinkedHashMap<>();
    final Map<Integer, String> streamerTokens = new HashMap<>();
    final Map<Integer, Set<Integer>> guards = new HashMap<>();
    final List<JSONObject> gifts = new ArrayList<>();
    final Map<String, Integer> coupons = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<Integer, List<JSONObject>> reviews = new HashMap<>();
    final Map<String, Integer> reviewQuota = new HashMap<>();
    final Map<String, Envelope> envelopes = new HashMap<>();
    final List<String> news = new ArrayList<>();
    final String[] banners = {"Welcome to Dark Forest", "Free rooms every evening", ""};
    final Map<String, Integer> push = new HashMap<>();
    final Map<String, Long> freeChat = new HashMap<>();
    final List<String> mails = new ArrayList<>();
    final List<JSONObject> stats = new ArrayList<>();
    final int freeMessages = BackendServer.intSetting("free_messages", 3);
    final int messageWindow = BackendServer.intSetting("message_window", 3600);
    final int reviewsPerStreamer = BackendServer.intSetting("review_quota", 2);
    String festival = BackendServer.setting("festival", "");
    long latestVersion = Long.parseLong(BackendServer.setting("latest_version", "2024050701"));
    int nextUserNo = 20001;

    Store(String base, String host) {
        this.base = base;
        this.host = host;
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // id, nick, roomState, quality, mic, mobile, toyType, toyStatus, sms, age, height, weight, blood, zodiac,
    // privatePoint, multiPoint, intro
    private static final String[] STREAMERS = {
            "1001|Luna|1|2|1|0|0|1|1|24|165|48|A|Aries|120|30|Evening chats and songs.",
            "1002|Mira|4|1|0|1|0|0|1|22|158|45|O|Leo|150|40|Say hi in the room!",
            "1003|Nova|8|0|1|0|1|0|1|27|170|52|B|Virgo|100|20|Free room tonight.",
            "1004|Iris|0|2|1|0|0|0|0|25|162|47|AB|Pisces|130|35|",
            "1005|Sora|6|1|1|1|0|1|1|23|160|46|A|Libra|140|30|Busy, back soon.",
            "1006|Yuki|2|2|0|0|0|0|1|26|168|50|O|Gemini|160|50|Many-viewer shows.",
            "1007|Rin|9|0|0|1|0|0|1|21|155|43|B|Cancer|90|10|Lobby room."};

    private void seed() throws JSONException {
        for (String row : STREAMERS) {
            String[] f = row.split("\\|", -1);
            int id = Integer.parseInt(f[0]);
            JSONObject s = new JSONObject().put("id", id).put("nick", f[1]).put("roomState", Integer.parseInt(f[2]))
                    .put("quality", Integer.parseInt(f[3])).put("micStatus", Integer.parseInt(f[4]))
                    .put("mobile", Integer.parseInt(f[5])).put("toyType", Integer.parseInt(f[6]))
                    .put("toyStatus", Integer.parseInt(f[7])).put("smsEnabled", Integer.parseInt(f[8]))
                    .put("age", Integer.parseInt(f[9])).put("height", Integer.parseInt(f[10]))
                    .put("weight", Integer.parseInt(f[11])).put("blood", f[12]).put("zodiac", f[13])
                    .put("privatePoint", Integer.parseInt(f[14])).put("multiPoint", Integer.parseInt(f[15]))
                    .put("intro", f[16]).put("avatarUrl", base + "/files/avatar_" + id + ".png")
                    .put("deviceStatus", id % 2).put("roomPrivate", id == 1002 ? 1 : 0).put("giftMin", 10)
                    .put("introVideoUrl", id % 3 == 0 ? "" : base + "/files/intro_" + id + ".mp4");
            JSONArray pics = new JSONArray();
            for (int i = 1; id != 1004 && i <= 3; i++) {
                pics.put(base + "/files/photo_" + id + "_" + i + ".png");
            }
            JSONArray diaries = new JSONArray();
            if (id % 2 == 1) {
                diaries.put(new JSONObject().put("subj", "A rainy day").put("cont", "Stayed in and sang.")
                        .put("time", "2024-05-01 21:00:00").put("mood", "calm"));
                diaries.put(new JSONObject().put("subj", "New song").put("cont", "Learning a new one for you.")
                        .put("time", "2024-05-03 20:30:00").put("mood", "happy"));
            }
            streamers.put(id, s.put("pics", pics).put("diaries", diaries));
            streamerTokens.put(id, "puber-" + id + "-" + Long.toHexString(random.nextLong()));
            guards.put(id, new HashSet<Integer>());
            reviews.put(id, new ArrayList<JSONObject>());
        }
        String[] giftRows = {"1|101|Rose|10|1", "2|102|Kiss|50|1", "3|103|Heart|100|1", "4|104|Crown|500|0",
                "5|900001|Buzz|20|0", "6|900002|Wave|40|0"};
        for (String row : giftRows) {
            String[] f = row.split("\\|");
            int index = Integer.parseInt(f[0]), giftId = Integer.parseInt(f[1]), points = Integer.parseInt(f[3]);
            String image = base + "/files/gift_" + index + ".png";
            gifts.add(new JSONObject().put("index", index).put("giftId", giftId).put("name", f[2])
                    .put("points", points).put("price", points).put("imageUrl", image).put("iconUrl", image)
                    .put("minValue", giftId >= 900000 ? points / 2 : 0).put("status", giftId == 900001 ? 1 : 0)
                    .put("formessage", Integer.parseInt(f[4])));
        }
        coupons.put("WELCOME100", 100);
        news.add("Welcome to Dark Forest.");
        news.add("New streamers join every week.");
        User demo = addUser("demo", "demo1234", "Demo", "demo@example.com");
        for (int id : new int[]{1001, 1003}) {
            addReview(id, 9, "Lovely voice", 1);
            addReview(id, 7, "Nice room", 1);
        }
        conversation(demo, 1001).messages.add(message("model", "Thanks for visiting my room!"));
    }

    User addUser(String account, String password, String nick, String email) {
        User u = new User();
        u.no = nextUserNo++;
        u.account = account;
        u.password = password;
        u.nick = nick;
        u.email = email;
        users.put(account, u);
        return u;
    }

    void addReview(int streamer, int score, String text, int weight) throws JSONException {
        reviews.get(streamer).add(0, new JSONObject().put("score", score).put("reviews", text).put("time", now())
                .put("weight", weight));
    }

    /** The session named by a cookie header ("sid=abc; Path=/") or a bare cookie value; null for none. */
    Session session(String cookie) {
        return sessions.get(cookieValue(cookie));
    }

    static String cookieValue(String cookie) {
        if (cookie == null) {
            return "";
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith(COOKIE + "=")) {
                return p.substring(COOKIE.length() + 1);
            }
        }
        return cookie.contains("=") ? "" : cookie.trim();
    }

    User user(String cookie) {
        Session s = session(cookie);
        return s == null ? null : s.user;
    }

    User userByNo(int no) {
        for (User u : users.values()) {
            if (u.no == no) {
                return u;
            }
        }
        return null;
    }

    /** A new cookie with a new four-digit captcha; returns the cookie value. */
    String newCaptcha() {
        String value = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        Session s = new Session();
        s.captcha = String.valueOf(1000 + random.nextInt(9000));
        sessions.put(value, s);
        return value;
    }

    /** Checks and uses up the captcha drawn for this cookie: each captcha is good for one try. */
    boolean takeCaptcha(String cookie, String typed) {
        Session s = session(cookie);
        boolean ok = s != null && s.captcha != null && s.captcha.equalsIgnoreCase(typed == null ? "" : typed.trim());
        if (s != null) {
            s.captcha = null;
        }
        return ok;
    }

    Conversation conversation(User u, int streamer) {
        Conversation c = conversations.get(u.no + ":" + streamer);
        if (c == null) {
            c = new Conversation();
            c.code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            conversations.put(u.no + ":" + streamer, c);
        }
        return c;
    }

    /** A message now; the streamer's ("model") stay unread until code 1601 reads them. */
    JSONObject message(String type, String content) {
        try {
            return new JSONObject().put("type", type).put("date", now()).put("content", content)
                    .put("read", type.equals("model") ? 0 : 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    int reviewsLeft(User u, int streamer) {
        Integer left = u == null ? null : reviewQuota.get(u.no + ":" + streamer);
        return u == null ? 0 : left == null ? reviewsPerStreamer : left;
    }

    /** Weighted average score and the number of reviews, {avg, count}. */
    double[] rating(int streamer) {
        double sum = 0, weight = 0;
        List<JSONObject> list = reviews.get(streamer);
        for (JSONObject r : list) {
            sum += r.optInt("score") * r.optInt("weight", 1);
            weight += r.optInt("weight", 1);
        }
        return new double[]{weight == 0 ? 0 : Math.round(sum / weight * 10) / 10.0, list.size()};
    }

    JSONObject gift(int index) {
        for (JSONObject g : gifts) {
            if (g.optInt("index") == index) {
                return g;
            }
        }
        return null;
    }

    JSONArray giftList(boolean forMessage) {
        JSONArray list = new JSONArray();
        for (JSONObject g : gifts) {
            if (!forMessage || g.optInt("formessage") == 1) {
                list.put(g);
            }
        }
        return list;
    }

    boolean isGuard(int streamer, User u) {
        return guards.containsKey(streamer) && guards.get(streamer).contains(u.no);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
