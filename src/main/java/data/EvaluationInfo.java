/*
 * Evaluation summary built from a JSON object. fromJson reads status, no, evaAvg, evaCount,
 * evaTimes and evaList, in that order, through the setters. Only evaList and evaTimes can be read
 * back.
 */
package data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationInfo {
    private int status;
    private int no;
    private double evaAvg;
    private int evaCount;
    private int evaTimes;
    private JSONArray evaList;

    public static EvaluationInfo fromJson(JSONObject json){
        EvaluationInfo info = new EvaluationInfo();
        // One try block covers every read, so a missing or mistyped key stops parsing at that
        // point. A partly filled object is still returned: for example, without "evaCount",
        // evaTimes stays 0 and evaList stays null.
        try {
            info.setStatus(json.getInt("status"));
            info.setNo(json.getInt("no"));
            info.setEvaAvg(json.getDouble("evaAvg"));
            info.setEvaCount(json.getInt("evaCount"));
            info.setEvaTimes(json.getInt("evaTimes"));
            info.setEvaList(json.getJSONArray("evaList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public JSONArray getEvaList() {
        return evaList;
    }

    public int getEvaTimes() {
        return evaTimes;
    }

    public void setEvaAvg(double evaAvg) {
        this.evaAvg = evaAvg;
    }

    public void setEvaCount(int evaCount) {
        this.evaCount = evaCount;
    }

    public void setEvaList(JSONArray evaList) {
        this.evaList = evaList;
    }

    public void setEvaTimes(int evaTimes) {
        this.evaTimes = evaTimes;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
