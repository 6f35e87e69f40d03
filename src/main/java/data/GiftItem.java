package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are set only in fromJson. There are no setters and no other constructor.
 */
public class GiftItem {
    private int index;
    private String name;
    private int price;
    private String iconUrl;
    private int giftId;
    private int minValue;
    private int status;

    /**
     * Parses one gift of a "gift" array (HTTP code 39 and the room's GiftList). Any missing or
     * mistyped key stops parsing at that field, so later fields keep their defaults (zero or null)
     * and a partly filled object is still returned.
     */
    public static GiftItem fromJson(JSONObject json){
        GiftItem gift = new GiftItem();
        try {
            // Keys are read in this order. For example, a bad "price" leaves price, iconUrl,
            // giftId, minValue and status at 0 or null, while index and name keep their values.
            gift.index = json.getInt("index");
            gift.name = json.getString("name");
            gift.price = json.getInt("price");
            gift.iconUrl = json.getString("iconUrl");
            gift.giftId = json.getInt("giftId");
            gift.minValue = json.getInt("minValue");
            gift.status = json.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gift;
    }

    /**
     * Builds one gift per array element; an element that is not an object is skipped.
     */
    public static List parseList(JSONArray json){
        List<GiftItem> list = new ArrayList<>();
        for(int i=0; i<json.length(); i++){
            try {
                // fromJson never throws, so only an element that is not an object is skipped. A
                // partly parsed gift is still added.
                list.add(fromJson(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * The gift's price in points; for a toy gift (id 900000 and up) the room takes it as seconds.
     */
    public int getPrice() {
        return price;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getGiftId() {
        return giftId;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getStatus() {
        return status;
    }
}
