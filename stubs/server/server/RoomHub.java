// Backend replacement: stands in for the app's server. This file serves the stream room's WebSocket
// (/liveroom) and the toy WebSocket (/proxy/?room=&uuid=): viewers, the streamer, chat, gifts, requests,
// moderation, and the Janus side of the viewer's video.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room socket protocol. Every frame is a JSON object with "code". On open the server sends {"code":"ready"}.
 * <p>
 * Viewer: {"code":"ViewerVerify","room":streamerId,"token":cookie value of a logged-in session} → PuberPortrait,
 * ViewerGuard, GiftList, then BroadcastNick to the room. A viewer's uuid is the account's "no"; the streamer's uuid is the
 * streamer id; role 0 is the streamer, 1 a viewer. Then: talk, PrivateTalk (cooldown darkforest.talk_cd_ms →
 * OverCDTime), getWaterMark, GiftList, SendGift, vipRequire, vipResponse, activeMany, TalkStatus and withdraw (guards),
 * refreshViewerList, rollDice (→ game), StreamReady / MemberStream* / stopMemberStream (passed to the streamer),
 * watchStream, create_room, room_join, room_joined (Janus).
 * <p>
 * Streamer ("puber"): {"code":"PuberVerify","room":streamerId,"token":BackendServer.streamerToken(id),"mode":state?}
 * → {"code":"PuberReady","list":[viewers]}. The streamer then receives everything broadcast in the room, ViewerEnter /
 * ViewerLeave, and each viewer frame meant for it with the sender's "uuid" and "nick" added (vipRequire, vipResponse,
 * activeMany, PrivateTalk, StreamReady, room_joined, vdata ...). What it sends: talk / PrivateTalk (relayed as the
 * streamer's lines), vipReady{uuid} / RejectVIP{uuid} (answer a request), vipResponse{uuid} (invite),
 * envelope{points,shares} (a red envelope; viewers get its key), game (dice rolled when "point" is absent),
 * TimeModeInit{uuid,time}, ViewerGuard{uuid,guard}, TalkStatus, withdraw, PuberLeave (room closes, state 0);
 * anything else (subtitle, roomNotice, sticker, sysMsg, startTimer, ...) is relayed as it is: to the viewer named by
 * "uuid" when present, else to every viewer. Closing the streamer's socket is a PuberLeave.
 * <p>
 * Data channel /liveroom/datachannel?room=R&uuid=U: a relay of text frames within the room (see dataChannel).
 * <p>
 * Toy socket /proxy/?room=R&uuid=U: after the streamer's TimeModeInit for U, opening it gives
 * {"code":"TimeModeStart","time":..}; its vdata{v} frames reach the streamer as vdata{v,uuid}.
 */
public class RoomHub {
    private final Store store;
    private final JanusBridge janus;
    private final Map<Integer, Room> rooms = new HashMap<>();
    private final long talkCooldown = BackendServer.intSetting("talk_cd_ms", 2000);

    static class Room {
        int id;
        WebSocket puber;
        Map<Integer, Conn> viewers = new LinkedHashMap<>();
        Map<Integer, Integer> spent = new HashMap<>();
        Set<Integer> muted = new HashSet<>();
        Map<Integer, Integer> timeMode = new HashMap<>();
        List<WebSocket> channel = new ArrayList<>();
    }

    RoomHub(Store store, JanusBridge janus) {
        this.store = store;
        this.janus = janus;
    }

    private Room room(int id) {
        Room r = rooms.get(id);
        if (r == null) {
            r = new Room();
            r.id = id;
            rooms.put(id, r);
        }
        return r;
    }

    WebSocketListener roomSocket() {
        return new Conn(false, 0, 0);
    }

    WebSocketListener toySocket(int room, int uuid) {
        return new Conn(true, room, uuid);
    }

    /**
     * The room's data channel (/liveroom/datachannel?room=R&uuid=U), the relay the app's RoomDialogHelper
     * opens: every text frame goes unchanged to every connection of the same room, the sender included.
     */
    WebSocketListener dataChannel(final int roomId) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (store) {
                    room(roomId).channel.add(webSocket);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (store) {
                    for (WebSocket peer : new ArrayList<>(room(roomId).channel)) {
                        peer.send(text);
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                onFailure(webSocket, null, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (store) {
                    room(roomId).channel.remove(webSocket);
                }
            }
        };
    }

    /** One WebSocket connection: a viewer, the streamer, or a viewer's toy socket. */
    final class Conn extends WebSocketListener {
        final boolean toy;
        final int toyRoom;
        WebSocket ws;
        Room room;
        Store.User user;
        boolean puber;
        int uuid;
        long lastTalk, session, handle;

        Conn(boolean toy, int roomId, int uuid) {
            this.toy = toy;
            this.toyRoom = roomId;
            this.uuid = uuid;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (store) {
                ws = webSocket;
                room = toy ? rooms.get(toyRoom) : null;
                if (!toy) {
                    send(ws, "ready", null);
                } else if (room != null && room.timeMode.containsKey(uuid) && room.viewers.containsKey(uuid)) {
                    send(ws, "TimeModeStart", obj("time", room.timeMode.get(uuid)));
                    toPuber(room, obj("code", "ToyConnected").with("uuid", uuid));
                } else {
                    send(ws, "ToyNotReady", obj("msg", "The toy mode has not started"));
                    ws.close(4004, "no toy mode");
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (store) {
                try {
                    JSONObject json = new JSONObject(text);
                    if (toy) {
                        if (json.optString("code").equals("vdata") && room != null) {
                            toPuber(room, obj("code", "vdata").with("v", json.opt("v")).with("uuid", uuid));
                        }
                    } else if (puber) {
                        if (room != null) {
                            fromPuber(this, json);
                        }
                    } else if (user != null) {
                        fromViewer(this, json);
                    } else if (json.optString("code").equals("ViewerVerify")) {
                        verifyViewer(this, json);
                    } else if (json.optString("code").equals("PuberVerify")) {
                        verifyPuber(this, json);
                    }
                } catch (JSONException | RuntimeException e) {
                    send(webSocket, "sysMsg", obj("msg", "Bad message: " + e));
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, reason);
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (store) {
                if (room == null || toy) {
                    return;
                }
                if (puber && room.puber == ws) {
                    puberLeft(room);
                } else if (!puber && room.viewers.get(uuid) == this) {
                    room.viewers.remove(uuid);
                    room.timeMode.remove(uuid);
                    toPuber(room, obj("code", "ViewerLeave").with("uuid", uuid).with("nick", user.nick));
                    toRoom(room, viewerList(room, "refreshViewerList"));
                }
                room = null;
            }
        }
    }

    private void verifyViewer(Conn c, JSONObject json) throws JSONException {
        Store.Session session = store.session(json.optString("token"));
        JSONObject streamer = store.streamers.get(json.optInt("room"));
        String refused = session == null || session.user == null ? "Please log in again"
                : streamer == null ? "This room does not exist"
                : streamer.getInt("roomState") == 0 ? "The streamer is not in the room" : null;
        if (refused != null) {
            send(c.ws, "sysMsg", obj("msg", refused));
            c.ws.close(4001, refused);
            return;
        }
        Room r = room(streamer.getInt("id"));
        c.room = r;
        c.user = session.user;
        c.uuid = c.user.no;
        Conn old = r.viewers.put(c.uuid, c);
        if (old != null && old != c) {
            old.room = null;
            old.ws.close(4002, "Entered the room elsewhere");
        }
        send(c.ws, "PuberPortrait", obj("nick", streamer.getString("nick")).with("avatarUrl", streamer.getString("avatarUrl"))
                .with("mode", streamer.getInt("roomState")).with("uuid", r.id));
        send(c.ws, "ViewerGuard", obj("guard", store.isGuard(r.id, c.user) ? 1 : 0));
        send(c.ws, "GiftList", obj("gift", store.giftList(false)));
        toPuber(r, obj("code", "ViewerEnter").with("uuid", c.uuid).with("nick", c.user.nick));
        toRoom(r, viewerList(r, "BroadcastNick").with("nick", c.user.nick).with("uuid", c.uuid));
    }

    private void verifyPuber(Conn c, JSONObject json) throws JSONException {
        int id = json.optInt("room");
        if (!store.streamerTokens.containsKey(id) || !store.streamerTokens.get(id).equals(json.optString("token"))) {
            send(c.ws, "sysMsg", obj("msg", "Wrong streamer token"));
            c.ws.close(4001, "Wrong streamer token");
            return;
        }
        Room r = room(id);
        if (r.puber != null) {
            r.puber.close(4002, "Streamer connected elsewhere");
        }
        c.room = r;
        c.puber = true;
        r.puber = c.ws;
        if (json.has("mode")) {
            store.streamers.get(id).put("roomState", json.getInt("mode"));
        }
        send(c.ws, "PuberReady", viewerList(r, "PuberReady").with("room", id));
    }

    private void fromViewer(final Conn c, JSONObject json) throws JSONException {
        Room r = c.room;
        if (r == null) {
            return;
        }
        JSONObject streamer = store.streamers.get(r.id);
        Store.User u = c.user;
        String code = json.optString("code");
        switch (code) {
            case "talk":
            case "PrivateTalk":
                if (r.muted.contains(c.uuid)) {
                    send(c.ws, "sysMsg", obj("msg", "You have been muted"));
                } else if (System.currentTimeMillis() - c.lastTalk < talkCooldown) {
                    send(c.ws, "OverCDTime", null);
                } else {
                    c.lastTalk = System.currentTimeMillis();
                    int target = intOf(json.opt("target_uuid"), code.equals("talk") ? -1 : r.id);
                    JSONObject line = talk(code.equals("talk") ? "BroadcastTalk" : "PrivateTalk", c.uuid, u.nick, 1, json, target);
                    if (code.equals("talk")) {
                        toRoom(r, line);
                    } else {
                        send(c.ws, line);
                        toUuid(r, target, line);
                    }
                }
                return;
            case "getWaterMark":
                send(c.ws, "WaterMark", obj("msg", streamer.getString("nick")).with("uuid", r.id));
                return;
            case "GiftList":
                send(c.ws, "GiftList", obj("gift", store.giftList(false)));
                return;
            case "SendGift":
                JSONObject gift = store.gift(json.optInt("giftIndex"));
                int count = Math.max(1, json.optInt("count", 1));
                int cost = gift == null ? 0 : gift.getInt("points") * count;
                if (gift == null || u.points < cost) {
                    send(c.ws, "sysMsg", obj("msg", gift == null ? "No such gift" : "Not enough points"));
                } else {
                    u.points -= cost;
                    giftSent(r.id, u, gift, count);
                    send(c.ws, "startTimer", obj("point", u.points));
                }
                return;
            case "vipRequire":
                if (u.points < streamer.getInt("privatePoint")) {
                    send(c.ws, "sysMsg", obj("msg", "Not enough points for a private show"));
                } else {
                    send(c.ws, "WaitVIP", null);
                    toPuber(r, from(c, json));
                }
                return;
            case "vipResponse":
                toPuber(r, from(c, json));
                if (json.optInt("ans") == 1) {
                    startVip(r, c);
                }
                return;
            case "activeMany":
                int state = streamer.getInt("roomState"), price = streamer.getInt("multiPoint");
                boolean payable = state == 1 || state == 2 || state == 8, paid = payable && u.points >= price;
                if (paid) {
                    u.points -= price;
                    send(c.ws, "startTimer", obj("point", u.points));
                } else if (payable) {
                    send(c.ws, "sysMsg", obj("msg", "Not enough points for the many-viewer show"));
                }
                send(c.ws, "activeMany", obj("isPay", paid ? 1 : 0));
                toPuber(r, from(c, json).with("isPay", paid ? 1 : 0));
                return;
            case "TalkStatus":
            case "withdraw":
                if (store.isGuard(r.id, u)) {
                    moderate(r, json);
                } else {
                    send(c.ws, "sysMsg", obj("msg", "Only guards may do that"));
                }
                return;
            case "refreshViewerList":
                send(c.ws, viewerList(r, "refreshViewerList"));
                return;
            case "rollDice":
                toRoom(r, dice(u.nick));
                return;
            case "watchStream":
                janus.watch(json.optLong("session"), json.optLong("handle"), janusReply(c, null));
                return;
            case "create_room":
                c.session = json.optLong("session");
                c.handle = json.optLong("handle");
                janus.ensureRoom(c.session, c.handle, janusReply(c, obj("code", "create_room_ok").with("room", janus.room)));
                return;
            case "room_join":
                janus.joinPublisher(c.session, c.handle, u.nick, janusReply(c, obj("code", "room_join_ok").with("room", janus.room)));
                return;
            case "room_joined":
                toPuber(r, from(c, json).with("room", janus.room));
                send(c.ws, "room_joined_ok", null);
                return;
            default:
                // StreamReady, MemberStreamReady/Pause/Resume, stopMemberStream and the rest: for the streamer.
                toPuber(r, from(c, json));
        }
    }

    private void fromPuber(Conn c, JSONObject json) throws JSONException {
        Room r = c.room;
        JSONObject streamer = store.streamers.get(r.id);
        String code = json.optString("code");
        int target = intOf(json.opt("uuid"), -1);
        switch (code) {
            case "talk":
            case "PrivateTalk":
                int to = intOf(json.opt("target_uuid"), -1);
                JSONObject line = talk(code.equals("talk") ? "BroadcastTalk" : "PrivateTalk", r.id, streamer.getString("nick"), 0, json, to);
                if (code.equals("talk")) {
                    toRoom(r, line);
                } else {
                    send(c.ws, line);
                    toUuid(r, to, line);
                }
                return;
            case "vipReady":
                if (r.viewers.containsKey(target)) {
                    startVip(r, r.viewers.get(target));
                }
                return;
            case "ViewerGuard":
                Store.User guard = store.userByNo(target);
                if (guard != null) {
                    if (json.optInt("guard") == 1) {
                        store.guards.get(r.id).add(guard.no);
                    } else {
                        store.guards.get(r.id).remove(guard.no);
                    }
                    toUuid(r, target, obj("code", "ViewerGuard").with("guard", json.optInt("guard")));
                }
                return;
            case "TalkStatus":
            case "withdraw":
                moderate(r, json);
                return;
            case "envelope":
                Store.Envelope e = new Store.Envelope();
                e.left = Math.max(0, json.optInt("points", 100));
                e.shares = Math.max(1, json.optInt("shares", 5));
                String key = Long.toHexString(store.random.nextLong() & Long.MAX_VALUE);
                store.envelopes.put(key, e);
                toRoom(r, obj("code", "envelope").with("key", key).with("role", json.optInt("role", 1)).with("isTest", json.optInt("isTest", 0)));
                return;
            case "game":
                toRoom(r, json.has("point") ? json.put("nick", json.optString("nick", streamer.getString("nick"))) : dice(streamer.getString("nick")));
                return;
            case "TimeModeInit":
                int time = json.optInt("time", 60);
                r.timeMode.put(target, time);
                toUuid(r, target, json.put("time", time));
                return;
            case "PuberLeave":
                puberLeft(r);
                c.room = null;
                return;
            case "roomNotice":
                json.put("role", json.optInt("role", 1)).put("isTest", json.optInt("isTest", 0));
                break;
            default:
                break;
        }
        if (target >= 0) {
            toUuid(r, target, json);
        } else {
            toViewers(r, json);
        }
    }

    /** The streamer left: viewers get PuberLeave, the room state goes to 0 (resting). */
    private void puberLeft(Room r) {
        try {
            store.streamers.get(r.id).put("roomState", 0);
        } catch (JSONException ignored) {
        }
        toViewers(r, obj("code", "PuberLeave"));
        if (r.puber != null) {
            r.puber.close(1000, "left");
        }
        r.puber = null;
    }

    /** A one-to-one show starts for this viewer: the private price is charged, or the request refused. */
    private void startVip(Room r, Conn v) throws JSONException {
        int price = store.streamers.get(r.id).getInt("privatePoint");
        if (v.user.points < price) {
            send(v.ws, "sysMsg", obj("msg", "Not enough points for a private show"));
            send(v.ws, "RejectVIP", null);
            toPuber(r, obj("code", "RejectVIP").with("uuid", v.uuid));
            return;
        }
        v.user.points -= price;
        send(v.ws, "vipReady", null);
        send(v.ws, "startTimer", obj("point", v.user.points));
        toPuber(r, obj("code", "vipReady").with("uuid", v.uuid).with("nick", v.user.nick));
    }

    /** TalkStatus{viewer_uuid, canTalk} mutes or unmutes; withdraw{viewer_uuid} removes the viewer. */
    private void moderate(Room r, JSONObject json) throws JSONException {
        int target = json.optInt("viewer_uuid");
        Json out = obj("code", json.getString("code")).with("viewer_uuid", target).with("sys", Store.SYS).with("web", Store.WEB);
        if (json.getString("code").equals("TalkStatus")) {
            if (json.optInt("canTalk") == 1) {
                r.muted.remove(target);
            } else {
                r.muted.add(target);
            }
            toRoom(r, out.with("canTalk", json.optInt("canTalk")));
            return;
        }
        toRoom(r, out);
        Conn v = r.viewers.remove(target);
        if (v != null) {
            send(v.ws, "sysMsg", obj("msg", "You have been removed from the room"));
            v.room = null;
            v.ws.close(4003, "Removed from the room");
            toRoom(r, viewerList(r, "refreshViewerList"));
        }
    }

    /** Called by code 9: a viewer in the streamer's room followed the streamer. */
    void followed(int streamer, Store.User u) {
        Room r = rooms.get(streamer);
        if (r != null) {
            toRoom(r, obj("code", "broadcastaddPuber").with("viewer_nick", u.nick));
        }
    }

    /** A gift reached the streamer (room SendGift or code 38): counted for the ranking and shown in the room. */
    void giftSent(int streamer, Store.User u, JSONObject gift, int count) {
        Room r = room(streamer);
        int cost = gift.optInt("points") * count;
        Integer before = r.spent.get(u.no);
        r.spent.put(u.no, (before == null ? 0 : before) + cost);
        toRoom(r, obj("code", "broadcastGift").with("giftIndex", gift.optInt("index")).with("nick", u.nick)
                .with("GiftName", gift.optString("name")).with("point", cost).with("count", count).with("uuid", u.no));
    }

    /** {"code":code,"list":[{nick, uuid, rewardlevel, point (given in this room), web, sys}]} */
    private Json viewerList(Room r, String code) {
        JSONArray list = new JSONArray();
        for (Conn v : r.viewers.values()) {
            Integer spent = r.spent.get(v.uuid);
            list.put(obj("nick", v.user.nick).with("uuid", v.uuid).with("rewardlevel", v.user.rewardLevel)
                    .with("point", spent == null ? 0 : spent).with("web", Store.WEB).with("sys", Store.SYS));
        }
        return obj("code", code).with("list", list);
    }

    private JSONObject talk(String code, int uuid, String nick, int role, JSONObject in, int target) {
        return obj("code", code).with("sys", Store.SYS).with("web", Store.WEB).with("uuid", uuid).with("nick", nick)
                .with("role", role).with("color", in.optString("color", "#FFFFFF")).with("msg", in.optString("msg"))
                .with("target_uuid", target);
    }

    private JSONObject dice(String nick) {
        JSONArray points = new JSONArray();
        for (int i = 0; i < 3; i++) {
            points.put(1 + store.random.nextInt(6));
        }
        return obj("code", "game").with("nick", nick).with("point", points);
    }

    /** A viewer's frame for the streamer, with the sender added. */
    private Json from(Conn c, JSONObject json) {
        return new Json(json).with("uuid", c.uuid).with("nick", c.user.nick);
    }

    private JanusBridge.Reply janusReply(final Conn c, final JSONObject ok) {
        return new JanusBridge.Reply() {
            @Override
            public void done(JSONObject answer, String error) {
                synchronized (store) {
                    if (error != null) {
                        send(c.ws, "sysMsg", obj("msg", "Video server: " + error));
                    } else if (ok != null) {
                        send(c.ws, ok);
                    }
                }
            }
        };
    }

    static int intOf(Object value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void toRoom(Room r, JSONObject json) {
        toViewers(r, json);
        toPuber(r, json);
    }

    private void toViewers(Room r, JSONObject json) {
        for (Conn v : new ArrayList<>(r.viewers.values())) {
            send(v.ws, json);
        }
    }

    private void toPuber(Room r, JSONObject json) {
        if (r.puber != null) {
            send(r.puber, json);
        }
    }

    private void toUuid(Room r, int uuid, JSONObject json) {
        if (uuid == r.id) {
            toPuber(r, json);
        } else if (r.viewers.containsKey(uuid)) {
            send(r.viewers.get(uuid).ws, json);
        }
    }

    private static void send(WebSocket ws, String code, JSONObject body) {
        send(ws, (body == null ? new Json() : new Json(body)).with("code", code));
    }

    private static void send(WebSocket ws, JSONObject json) {
        if (ws != null) {
            ws.send(json.toString());
        }
    }

    private static Json obj(String key, Object value) {
        return new Json().with(key, value);
    }

    /** A JSONObject whose with(key, value) chains without the checked exception (keys here are never null). */
    static final class Json extends JSONObject {
        Json() {
        }

        Json(JSONObject copy) {
            for (java.util.Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                with(key, copy.opt(key));
            }
        }

        Json with(String key, Object value) {
            try {
                put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
