// Backend replacement: stands in for the app's server. This file answers the HTTP API at
// base + "/api?code=N&...": one method per code ApiClient sends, each reading and changing the Store.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every answer is a JSON object with "status" (1 done, 0 refused) and, when refused, "err" (a message
 * the app shows). The caller holds the Store's lock.
 */
public class Api {
    private final Store store;
    private final RoomHub hub;
    private HttpUrl url;

    Api(Store store, RoomHub hub) {
        this.store = store;
        this.hub = hub;
    }

    JSONObject handle(HttpUrl url, String cookie) throws JSONException {
        this.url = url;
        Store.User u = store.user(cookie);
        int code = num("code", -1);
        switch (code) {
            case 1:
                return u == null ? err("Please log in again") : account(u);
            case 2:
                return login(cookie);
            case 3:
                return logout(cookie);
            case 4:
                return forgotPassword(cookie);
            case 5:
                return list(u);
            case 6:
                return profile(u);
            case 7:
                return reviews(u);
            case 8:
                return u == null ? err("Please log in again") : review(u);
            case 9:
                return u == null ? err("Please log in again") : follow(u);
            case 30:
                return ok().put("festival", store.festival);
            case 38:
                return u == null ? err("Please log in again") : sendGift(u);
            case 39:
                return ok().put("gift", store.giftList(num("formessage", 0) == 1));
            case 51:
                return register(cookie);
            case 52:
                return new JSONObject().put("status", store.coupons.containsKey(text("coupon")) ? 1 : 0);
            case 56:
                return subtitles();
            case 80:
                return news();
            case 81:
            case 82:
            case 83:
                String banner = store.banners[code - 81];
                return ok().put("have", banner.isEmpty() ? 0 : 1).put("content", banner)
                        .put("img", store.base + "/files/banner_" + (code - 80) + ".png");
            case 91:
                return u == null ? err("Please log in again") : roomStatus(u);
            case 199:
                return u == null ? err("Please log in again") : openEnvelope(u);
            case 1600:
                return u == null ? err("Please log in again") : conversations(u);
            case 1601:
                return u == null ? err("Please log in again") : history(u);
            case 1602:
                return u == null ? err("Please log in again").put("second", 0) : sendMessage(u);
            case 9999:
                return pushSetting();
            default:
                return err("Unknown request");
        }
    }

    private JSONObject account(Store.User u) throws JSONException {
        return ok().put("no", u.no).put("nickname", u.nick).put("points", u.points).put("rewardlevel", u.rewardLevel);
    }

    /** Code 2: the captcha drawn for this cookie must match; the cookie then carries the login. */
    private JSONObject login(String cookie) throws JSONException {
        if (!store.takeCaptcha(cookie, text("captcha"))) {
            return err("Wrong captcha");
        }
        Store.User u = store.users.get(text("account"));
        if (u == null || !u.password.equals(text("password"))) {
            return err("Wrong account or password");
        }
        store.session(cookie).user = u;
        return account(u);
    }

    /** Code 3: ends the session of the cookie, and of FcmToken when it names one; drops that push token. */
    private JSONObject logout(String cookie) throws JSONException {
        for (String c : new String[]{cookie, text("FcmToken")}) {
            Store.Session s = store.session(c);
            if (s != null) {
                s.user = null;
            }
        }
        store.push.remove(text("FcmToken"));
        return ok();
    }

    /** Code 4: a reset mail goes out when the account and its e-mail match (the mail is only recorded). */
    private JSONObject forgotPassword(String cookie) throws JSONException {
        if (!store.takeCaptcha(cookie, text("captcha"))) {
            return err("Wrong captcha");
        }
        Store.User u = store.users.get(text("account"));
        if (u == null || !u.email.equalsIgnoreCase(text("email"))) {
            return err("Account and e-mail do not match");
        }
        store.mails.add(u.email + ": password reset for " + u.account);
        return ok();
    }

    /** Code 51: a new account; a coupon, when sent, must exist and gives its points. */
    private JSONObject register(String cookie) throws JSONException {
        if (!store.takeCaptcha(cookie, text("captcha"))) {
            return err("Wrong captcha");
        }
        String account = text("account"), password = text("password"), nick = text("nick");
        String coupon = text("coupon");
        if (account.trim().isEmpty() || nick.trim().isEmpty() || password.length() < 8) {
            return err("Account, nickname and a password of 8 or more characters are needed");
        }
        if (!text("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return err("Invalid e-mail");
        }
        if (store.users.containsKey(account)) {
            return err("This account is taken");
        }
        if (!coupon.isEmpty() && !store.coupons.containsKey(coupon)) {
            return err("Invalid coupon");
        }
        Store.User u = store.addUser(account, password, nick, text("email"));
        u.points = coupon.isEmpty() ? 0 : store.coupons.get(coupon);
        return ok();
    }

    /** Code 5: one page of streamers, filtered by the flags set to 1, a search word and favourites. */
    private JSONObject list(Store.User u) throws JSONException {
        String search = text("search").toLowerCase();
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject s : store.streamers.values()) {
            int id = s.getInt("id");
            if ((num("mic", 0) == 1 && s.getInt("micStatus") != 1) || (num("toy", 0) == 1 && s.getInt("toyStatus") != 1)
                    || (num("quality", 0) == 1 && s.getInt("quality") < 1) || (num("mobile", 0) == 1 && s.getInt("mobile") != 1)
                    || (num("video", 0) == 1 && s.getString("introVideoUrl").isEmpty())
                    || (num("favourite", 0) == 1 && (u == null || !u.follows.contains(id)))
                    || (!search.isEmpty() && !s.getString("nick").toLowerCase().contains(search) && !search.equals("" + id))) {
                continue;
            }
            JSONObject item = new JSONObject();
            for (String key : new String[]{"id", "nick", "avatarUrl", "roomState", "quality", "micStatus", "toyStatus",
                    "mobile", "age", "intro"}) {
                item.put(key, s.get(key));
            }
            hits.add(item.put("traced", u != null && u.follows.contains(id) ? 1 : 0).put("rating", store.rating(id)[0])
                    .put("video", s.getString("introVideoUrl").isEmpty() ? 0 : 1));
        }
        // Streamers in a room first, the resting ones last; otherwise in id order.
        Collections.sort(hits, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Boolean.compare(a.optInt("roomState") == 0, b.optInt("roomState") == 0);
            }
        });
        int page = Math.max(1, num("page", 1)), count = Math.max(1, num("count", 20));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(hits.size(), page * count); i++) {
            items.put(hits.get(i));
        }
        return ok().put("page", page).put("total", hits.size()).put("list", items);
    }

    /** Code 6: the profile, with this user's follow, review quota and message code, and the room host. */
    private JSONObject profile(Store.User u) throws JSONException {
        JSONObject s = store.streamers.get(num("ml", 0));
        if (s == null) {
            return err("This streamer does not exist");
        }
        JSONObject p = new RoomHub.Json(s).with("status", 1);
        int id = s.getInt("id");
        double[] rating = store.rating(id);
        boolean sms = s.getInt("smsEnabled") == 1 && u != null;
        return p.put("host", store.host).put("traced", u != null && u.follows.contains(id) ? 1 : 0)
                .put("evaTimes", store.reviewsLeft(u, id)).put("rating", rating[0]).put("ratingCount", (int) rating[1])
                .put("messageCode", sms ? store.conversation(u, id).code : "");
    }

    /** Code 7: the reviews, newest first, with the average and how many this user may still write. */
    private JSONObject reviews(Store.User u) throws JSONException {
        int id = num("ml", 0);
        if (!store.streamers.containsKey(id)) {
            return err("This streamer does not exist");
        }
        double[] rating = store.rating(id);
        JSONArray list = new JSONArray();
        for (JSONObject r : store.reviews.get(id)) {
            list.put(new JSONObject().put("score", r.get("score")).put("reviews", r.get("reviews")).put("time", r.get("time")));
        }
        return ok().put("no", id).put("evaAvg", rating[0]).put("evaCount", (int) rating[1])
                .put("evaTimes", store.reviewsLeft(u, id)).put("evaList", list);
    }

    /** Code 8: uses one review (or, with all=1, every one left, which then weighs that much). */
    private JSONObject review(Store.User u) throws JSONException {
        int id = num("ml", 0), score = num("score", 0), left = store.reviewsLeft(u, id);
        if (!store.streamers.containsKey(id)) {
            return err("This streamer does not exist");
        }
        if (score < 1 || score > 10) {
            return err("The score must be from 1 to 10");
        }
        if (left <= 0) {
            return err("You have no reviews left for this streamer");
        }
        int weight = num("all", 0) == 1 ? left : 1;
        store.addReview(id, score, text("reviews"), weight);
        store.reviewQuota.put(u.no + ":" + id, left - weight);
        return ok();
    }

    /** Code 9: follow (favorites=1) or unfollow; a follow is announced in the streamer's room. */
    private JSONObject follow(Store.User u) throws JSONException {
        int id = num("ml", 0);
        if (!store.streamers.containsKey(id)) {
            return err("This streamer does not exist");
        }
        if (num("favorites", 0) == 1) {
            if (u.follows.add(id)) {
                hub.followed(id, u);
            }
        } else {
            u.follows.remove(id);
        }
        return ok().put("favorites", u.follows.contains(id) ? 1 : 0);
    }

    /** Code 38: the gift's points leave the account; a message rides along into the conversation. */
    private JSONObject sendGift(Store.User u) throws JSONException {
        JSONObject gift = store.gift(num("giftIndex", 0));
        int id = num("ml", 0);
        if (gift == null || !store.streamers.containsKey(id)) {
            return err("No such gift or streamer");
        }
        int cost = gift.getInt("points");
        if (u.points < cost) {
            return err("Not enough points");
        }
        u.points -= cost;
        String message = text("message");
        if (!message.isEmpty()) {
            Store.Conversation c = store.conversation(u, id);
            c.messages.add(store.message("member", "*-Gift-Msg-" + cost + "*" + message));
            c.used = 0;
        }
        hub.giftSent(id, u, gift, 1);
        return ok().put("points", u.points);
    }

    private JSONObject subtitles() throws JSONException {
        JSONObject s = store.streamers.get(num("ml", 0));
        return s == null ? err("This streamer does not exist") : ok().put("mic", s.getInt("micStatus")).put("mobile", s.getInt("mobile"));
    }

    private JSONObject news() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < store.news.size(); i++) {
            list.put(new JSONObject().put("index", i + 1).put("content", store.news.get(i)));
        }
        return ok().put("index", store.news.size()).put("news", list);
    }

    /** Code 91: may this user enter now? The room must be open and the mode's price affordable. */
    private JSONObject roomStatus(Store.User u) throws JSONException {
        JSONObject s = store.streamers.get(num("ml", 0));
        if (s == null) {
            return err("This streamer does not exist");
        }
        int state = s.getInt("roomState");
        if (state == 0) {
            return err("The streamer is resting");
        }
        if (state == 6) {
            return err("The streamer is in a private show");
        }
        int price = state == 4 ? s.getInt("privatePoint") : state == 1 || state == 2 ? s.getInt("multiPoint") : 0;
        return u.points < price ? err("Not enough points: this room needs " + price) : ok().put("mode", state);
    }

    /** Code 199: one share of a red envelope per user; an emptied envelope gives 0. */
    private JSONObject openEnvelope(Store.User u) throws JSONException {
        Store.Envelope e = store.envelopes.get(text("key"));
        if (e == null) {
            return err("This envelope does not exist");
        }
        if (!e.takers.add(u.no)) {
            return err("You already opened this envelope");
        }
        int points = 0;
        if (e.shares > 0 && e.left > 0) {
            points = e.shares == 1 ? e.left : 1 + store.random.nextInt(Math.max(1, 2 * e.left / e.shares));
            points = Math.min(points, e.left);
            e.left -= points;
            e.shares--;
        }
        u.points += points;
        return ok().put("points", points);
    }

    /** Code 1600: one entry per conversation, its last message and the streamer's unread count. */
    private JSONObject conversations(Store.User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (java.util.Map.Entry<String, Store.Conversation> e : store.conversations.entrySet()) {
            String[] key = e.getKey().split(":");
            List<JSONObject> messages = e.getValue().messages;
            if (Integer.parseInt(key[0]) != u.no || messages.isEmpty()) {
                continue;
            }
            JSONObject s = store.streamers.get(Integer.parseInt(key[1]));
            JSONObject last = messages.get(messages.size() - 1);
            boolean fromModel = last.getString("type").equals("model");
            int unread = 0;
            for (JSONObject m : messages) {
                unread += m.getInt("read") == 0 ? 1 : 0;
            }
            list.put(new JSONObject().put("mess_from_type", last.getString("type"))
                    .put("mess_from_no", fromModel ? s.getInt("id") : u.no).put("mess_to_no", fromModel ? u.no : s.getInt("id"))
                    .put("mess_from_sys_no", Store.SYS).put("mess_from_web_no", Store.WEB)
                    .put("mess_to_sys_no", Store.SYS).put("mess_to_web_no", Store.WEB)
                    .put("mess_date", last.getString("date")).put("mess_cont", last.getString("content"))
                    .put("mess_unread_count", unread).put("pic", s.getString("avatarUrl")).put("nick", s.getString("nick")));
        }
        return ok().put("message", list);
    }

    /** Code 1601: the history with one streamer; reading it marks the streamer's messages read. */
    private JSONObject history(Store.User u) throws JSONException {
        JSONObject s = store.streamers.get(num("ml", 0));
        if (s == null || s.getInt("smsEnabled") != 1) {
            return err("This streamer does not take messages");
        }
        Store.Conversation c = store.conversation(u, s.getInt("id"));
        JSONArray list = new JSONArray();
        for (JSONObject m : c.messages) {
            boolean fromModel = m.getString("type").equals("model");
            list.put(new JSONObject().put("mess_from_type", m.get("type")).put("mess_date", m.get("date"))
                    .put("mess_from_no", fromModel ? s.getInt("id") : u.no).put("mess_to_no", fromModel ? u.no : s.getInt("id"))
                    .put("mess_cont", m.get("content")).put("read", m.get("read")).put("messageCode", c.code));
            m.put("read", 1);
        }
        return ok().put("messageCode", c.code).put("message", list);
    }

    /**
     * Code 1602: a free message while the window's quota lasts; past it, refused with "second" = the
     * seconds until the window renews (a gift with a message, code 38, renews it at once).
     */
    private JSONObject sendMessage(Store.User u) throws JSONException {
        JSONObject s = store.streamers.get(num("ml", 0));
        if (s == null || s.getInt("smsEnabled") != 1) {
            return err("This streamer does not take messages").put("second", 0);
        }
        Store.Conversation c = store.conversation(u, s.getInt("id"));
        String content = text("cont");
        if (!c.code.equals(text("messageCode"))) {
            return err("This conversation has expired, please open it again").put("second", 0);
        }
        if (content.trim().isEmpty()) {
            return err("The message is empty").put("second", 0);
        }
        long now = System.currentTimeMillis();
        if (now - c.windowStart >= store.messageWindow * 1000L) {
            c.windowStart = now;
            c.used = 0;
        }
        if (c.used >= store.freeMessages) {
            int second = (int) ((c.windowStart + store.messageWindow * 1000L - now + 999) / 1000);
            return err("Your free messages are used up; attach a gift to send more").put("second", second);
        }
        c.used++;
        c.messages.add(store.message("member", content));
        return ok();
    }

    /** Code 9999: stores push on/off (push=0|1) for the device token "id" and answers the stored value. */
    private JSONObject pushSetting() throws JSONException {
        String id = text("id");
        if (url.queryParameter("push") != null) {
            store.push.put(id, num("push", 1) == 1 ? 1 : 0);
        }
        Integer push = store.push.get(id);
        return ok().put("push", push == null ? 1 : push);
    }

    private String text(String name) {
        String value = url.queryParameter(name);
        return value == null ? "" : value;
    }

    private int num(String name, int fallback) {
        return RoomHub.intOf(url.queryParameter(name), fallback);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    static JSONObject err(String message) throws JSONException {
        return new JSONObject().put("status", 0).put("err", message);
    }
}
