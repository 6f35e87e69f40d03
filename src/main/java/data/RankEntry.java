/*
 * One row of a ranking. parseList turns a JSON array of objects with nick, uuid, rewardlevel,
 * point, web and sys keys into RankEntry objects. It sets reserved1, reserved2 and rank to 0, and
 * rank can be assigned afterwards with setRank.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RankEntry {
    private String nickname;
    private int uuid;
    private int rewardLevel;
    private int point;
    private int web;
    private int sys;
    private int rank;
    private int reserved1;
    private int reserved2;

    /**
     * Parameter order differs from field order: rank comes last, after the two reserved values.
     */
    public RankEntry(String nickname, int uuid, int rewardLevel, int point, int web, int sys, int reserved1, int reserved2, int rank) {
        this.nickname = nickname;
        this.uuid = uuid;
        this.rewardLevel = rewardLevel;
        this.point = point;
        this.web = web;
        this.sys = sys;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.rank = rank;
    }

    /**
     * Returns a raw List whose elements are RankEntry. json must not be null, because length() is
     * called on it first.
     */
    public static List parseList(JSONArray json){
        List<RankEntry> list = new ArrayList<>();
        // Arrays longer than 100 and shorter ones go through the same per-element parsing.
        if (json.length() > 100) {

            for(int i=0; i<json.length(); i++){
                // Each element has its own try block, so a bad element is printed and skipped
                // while the rest are kept. For example, five objects with the third missing
                // "point" give four entries.
                try {
                    list.add(new RankEntry(json.getJSONObject(i).getString("nick"),
                            json.getJSONObject(i).getInt("uuid"),
                            json.getJSONObject(i).getInt("rewardlevel"),
                            json.getJSONObject(i).getInt("point"),
                            json.getJSONObject(i).getInt("web"),
                            json.getJSONObject(i).getInt("sys"),
                            0,0,0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        else
        {
            for(int i=0; i<json.length(); i++){
                try {
                    list.add(new RankEntry(json.getJSONObject(i).getString("nick"),
                            json.getJSONObject(i).getInt("uuid"),
                            json.getJSONObject(i).getInt("rewardlevel"),
                            json.getJSONObject(i).getInt("point"),
                            json.getJSONObject(i).getInt("web"),
                            json.getJSONObject(i).getInt("sys"),
                            0,0,0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return list;
    }

    public int getRank() {
        return rank;
    }

    public String getNickname() {
        return nickname;
    }

    public int getRewardLevel() {
        return rewardLevel;
    }

    public int getSys() {
        return sys;
    }

    public int getUuid() {
        return uuid;
    }

    public int getWeb() {
        return web;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
