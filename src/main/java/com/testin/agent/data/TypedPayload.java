package com.testin.agent.data;

import com.testin.agent.core.AgentLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed upload, {"ty", "tm", "data"}, whose data are cached records.
 */
public class TypedPayload {
    protected long timestamp = 0L;
    private String type = "NA";
    private JSONArray data = null;

    public TypedPayload(String type, long time) {
        this.type = type;
        timestamp = time;
    }

    /**
     * Takes cached records, one JSON object a line. Returns false, and keeps nothing, when a line
     * is not a JSON object or there is no record.
     */
    public boolean setData(String records) {
        JSONArray array = new JSONArray();
        for (String line : records.split("\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                array.put(new JSONObject(line));
            } catch (JSONException ex) {
                return false;
            }
        }
        if (array.length() == 0) {
            return false;
        }
        data = array;
        return true;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ty", type);
            json.put("tm", timestamp);
            json.put("data", data);
        } catch (JSONException ex) {
            AgentLogger.logException(ex);
        }
        return json.toString();
    }
}
