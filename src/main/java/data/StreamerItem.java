package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One streamer card of the room list (HTTP code 5).
 */
public class StreamerItem {
    private int id;
    private String nick;
    private String picUrl;
    private int roomState;
    private int mobile;
    private int quality;
    private int mic;
    private int toy;
    private int video;

    /**
     * Every argument is stored as given; none is checked for null.
     */
    public StreamerItem(int id, String nick, String picUrl, int roomState, int mobile, int quality, int mic, int toy, int video) {
        this.id = id;
        this.nick = nick;
        this.picUrl = picUrl;
        this.roomState = roomState;
        this.mobile = mobile;
        this.quality = quality;
        this.mic = mic;
        this.toy = toy;
        this.video = video;
    }

    /**
     * Builds one item per element of the reply's "list" array; an element with a missing or
     * mistyped key is skipped, and a reply without the array gives an empty list. The context is
     * not needed for parsing.
     */
    public static List parseList(JSONObject json, Context context){
        // Every path returns this list, never null.
        List<StreamerItem> list = new ArrayList<>();
        JSONArray array;
        try {
            array = json.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
            return list;
        }
        for(int i=0; i<array.length(); i++){
            try {
                JSONObject item = array.getJSONObject(i);
                // The reply keys differ from the field names: avatarUrl fills picUrl, micStatus
                // fills mic and toyStatus fills toy. All nine keys are required per element.
                list.add(new StreamerItem(item.getInt("id"),
                        item.getString("nick"),
                        item.getString("avatarUrl"),
                        item.getInt("roomState"),
                        item.getInt("mobile"),
                        item.getInt("quality"),
                        item.getInt("micStatus"),
                        item.getInt("toyStatus"),
                        item.getInt("video")));
            } catch (JSONException e) {
                // A bad element is only logged, and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getPicUrl() {
        return picUrl;
    }

    /**
     * The same states as Streamer.getRoomState.
     */
    public int getRoomState() {
        return roomState;
    }

    public int getMobile() {
        return mobile;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * This holds the reply's micStatus.
     */
    public int getMic() {
        return mic;
    }

    /**
     * This holds the reply's toyStatus, not a toy type.
     */
    public int getToy() {
        return toy;
    }

    public int getVideo() {
        return video;
    }
}
