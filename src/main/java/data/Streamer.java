package data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A streamer's profile: the whole HTTP code 6 reply.
 */
public class Streamer {
    private int id;
    /**
     * String fields start at "" and the arrays start empty, so a partial parse never leaves them
     * null.
     */
    private String nick = "";
    private String avatarUrl = "";
    private String host = "";
    private int roomState;
    private int privatePoint;
    private int multiPoint;
    private int roomPrivate;
    private int giftMin;
    private boolean traced;
    private boolean smsEnabled;
    private String messageCode = "";
    private int evaTimes;
    private double rating;
    private int ratingCount;
    private String blood = "";
    private int height;
    private int weight;
    private int age;
    private String zodiac = "";
    private String intro = "";
    private JSONArray pics = new JSONArray();
    private JSONArray diaries = new JSONArray();
    private int deviceStatus;
    private int quality;
    private int micStatus;
    private int toyType;
    private int toyStatus;
    private String introVideoUrl = "";

    /**
     * Parses one profile reply. Any missing or mistyped key stops parsing at that field, so later
     * fields keep their defaults (zero, false, "" or an empty array) and a partly filled object is
     * still returned.
     */
    public static Streamer fromJson(JSONObject json){
        // A new object is always returned, never null, even when the first key is missing.
        Streamer streamer = new Streamer();
        try {
            // Keys are read from top to bottom. If "rating" is missing, rating, ratingCount and
            // every later field keep their defaults, while id through evaTimes are set.
            streamer.id = json.getInt("id");
            streamer.nick = json.getString("nick");
            streamer.avatarUrl = json.getString("avatarUrl");
            streamer.host = json.getString("host");
            streamer.roomState = json.getInt("roomState");
            streamer.privatePoint = json.getInt("privatePoint");
            streamer.multiPoint = json.getInt("multiPoint");
            streamer.roomPrivate = json.getInt("roomPrivate");
            streamer.giftMin = json.getInt("giftMin");
            // Only 1 means true; 0, 2 or any other number reads as false.
            streamer.traced = json.getInt("traced") == 1;
            streamer.smsEnabled = json.getInt("smsEnabled") == 1;
            streamer.messageCode = json.getString("messageCode");
            streamer.evaTimes = json.getInt("evaTimes");
            // A whole number in the reply, such as 4, reads as 4.0.
            streamer.rating = json.getDouble("rating");
            streamer.ratingCount = json.getInt("ratingCount");
            streamer.blood = json.getString("blood");
            streamer.height = json.getInt("height");
            streamer.weight = json.getInt("weight");
            streamer.age = json.getInt("age");
            streamer.zodiac = json.getString("zodiac");
            streamer.intro = json.getString("intro");
            // The arrays are stored unparsed. getPics and getDiaries return these same objects,
            // not copies, so changing one changes this profile.
            streamer.pics = json.getJSONArray("pics");
            streamer.diaries = json.getJSONArray("diaries");
            streamer.deviceStatus = json.getInt("deviceStatus");
            streamer.quality = json.getInt("quality");
            streamer.micStatus = json.getInt("micStatus");
            streamer.toyType = json.getInt("toyType");
            streamer.toyStatus = json.getInt("toyStatus");
            streamer.introVideoUrl = json.getString("introVideoUrl");
        } catch (JSONException e) {
            // The error is only logged. The caller cannot tell a partial profile from a full one.
            e.printStackTrace();
        }
        return streamer;
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * "host[:port]" of the streamer's room and toy WebSockets.
     */
    public String getHost() {
        return host;
    }

    /**
     * 0 resting, 1 many-viewer waiting, 2 many-viewer, 4 private waiting, 6 busy, 8 free, 9 lobby.
     */
    public int getRoomState() {
        return roomState;
    }

    public int getPrivatePoint() {
        return privatePoint;
    }

    public int getMultiPoint() {
        return multiPoint;
    }

    public int getRoomPrivate() {
        return roomPrivate;
    }

    public int getGiftMin() {
        return giftMin;
    }

    public boolean isTraced() {
        return traced;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public int getEvaTimes() {
        return evaTimes;
    }

    public double getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public String getBlood() {
        return blood;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getAge() {
        return age;
    }

    /**
     * The English sign name, e.g. "Aries".
     */
    public String getZodiac() {
        return zodiac;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * Picture URLs as strings.
     */
    public JSONArray getPics() {
        return pics;
    }

    /**
     * Objects with subj, cont, time and mood.
     */
    public JSONArray getDiaries() {
        return diaries;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * 2 HD, 1 HQ, anything else no badge.
     */
    public int getQuality() {
        return quality;
    }

    public int getMicStatus() {
        return micStatus;
    }

    public int getToyType() {
        return toyType;
    }

    public int getToyStatus() {
        return toyStatus;
    }

    public String getIntroVideoUrl() {
        return introVideoUrl;
    }
}
