package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation of the message list (HTTP code 1600): the latest message between the member
 * and one streamer, with that streamer's nick and picture.
 */
public class MessageItem {
    /**
     * The from and to triples name both ends of the latest message. fromType tells which end is
     * the streamer.
     */
    private String fromType;
    private int fromNo;
    private int fromSysNo;
    private int fromWebNo;
    private int toNo;
    private int toSysNo;
    private int toWebNo;
    private String date;
    private String content;
    private int unreadCount;
    private String picUrl;
    private String nickname;

    public MessageItem(String fromType, int fromNo, int fromSysNo, int fromWebNo, int toNo, int toSysNo, int toWebNo, String date, String content, int unreadCount, String picUrl, String nickname) {
        this.fromType = fromType;
        this.fromNo = fromNo;
        this.fromSysNo = fromSysNo;
        this.fromWebNo = fromWebNo;
        this.toNo = toNo;
        this.toSysNo = toSysNo;
        this.toWebNo = toWebNo;
        this.date = date;
        this.content = content;
        this.unreadCount = unreadCount;
        this.picUrl = picUrl;
        this.nickname = nickname;
    }

    /**
     * Builds one item per array element; an element with a missing or mistyped key is skipped.
     */
    public static List parseList(JSONArray json){
        // Elements keep their array order. An empty array gives an empty list, never null.
        List<MessageItem> list = new ArrayList<>();
        for(int i=0; i<json.length(); i++){
            try {
                JSONObject item = json.getJSONObject(i);
                // All twelve keys are required. A single missing key, such as "pic", drops the
                // whole conversation instead of leaving a default.
                list.add(new MessageItem(item.getString("mess_from_type"),
                        item.getInt("mess_from_no"),
                        item.getInt("mess_from_sys_no"),
                        item.getInt("mess_from_web_no"),
                        item.getInt("mess_to_no"),
                        item.getInt("mess_to_sys_no"),
                        item.getInt("mess_to_web_no"),
                        item.getString("mess_date"),
                        item.getString("mess_cont"),
                        item.getInt("mess_unread_count"),
                        item.getString("pic"),
                        item.getString("nick")));
            } catch (JSONException e) {
                // A bad element is only logged, and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * "model" when the streamer sent the latest message, "member" when the member did.
     */
    public String getFromType() {
        return fromType;
    }

    public int getFromNo() {
        return fromNo;
    }

    public int getFromSysNo() {
        return fromSysNo;
    }

    public int getFromWebNo() {
        return fromWebNo;
    }

    public int getToNo() {
        return toNo;
    }

    public int getToSysNo() {
        return toSysNo;
    }

    public int getToWebNo() {
        return toWebNo;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    /**
     * This is the count as sent in the reply; nothing here counts or updates it.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getNickname() {
        return nickname;
    }
}
