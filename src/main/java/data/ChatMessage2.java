package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a private conversation (HTTP code 1601, or a line just sent with code 1602).
 */
public class ChatMessage2 {
    private int no;
    private String type;
    private String date;
    private String content;
    private int read;
    private String messageCode;

    /**
     * no is the conversation partner, type "member" for a line the member sent and "model" for
     * one the streamer sent.
     */
    public ChatMessage2(int no, String type, String date, String content, int read, String messageCode) {
        this.no = no;
        this.type = type;
        this.date = date;
        this.content = content;
        this.read = read;
        this.messageCode = messageCode;
    }

    /**
     * Builds one line per array element; an element with a missing or mistyped key is skipped. The
     * partner is the sender of a "model" line and the recipient of a "member" line. The read flag
     * and the message code always start at 0 and "" here (the reply carries the code once, outside
     * the array). The context is not needed for parsing.
     */
    public static List parseList(JSONArray json, Context context){
        // Elements keep their array order. An empty array gives an empty list, never null.
        List<ChatMessage2> list = new ArrayList<>();
        for(int i=0; i<json.length(); i++){
            try {
                JSONObject item = json.getJSONObject(i);
                String type = item.getString("mess_from_type");
                // The partner comes from a key that depends on type. Any type other than "model",
                // including an unknown one, reads mess_to_no.
                list.add(new ChatMessage2(type.equals("model") ? item.getInt("mess_from_no") : item.getInt("mess_to_no"),
                        type,
                        item.getString("mess_date"),
                        item.getString("mess_cont"),
                        0, ""));
            } catch (JSONException e) {
                // A bad element is only logged, and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
        return list;
    }

    public String getType() {
        return type;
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
}
