/*
 * Keeps a rolling list of named, timed samples and serializes it as a JSON array. addRecord stamps
 * each name with a nanosecond time and the tacs and iacs values collected for that time. toJson
 * turns each TimedSample into an object with tm, nm, tacs and iacs.
 */
package com.testin.agent.data;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AgentLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRecordList extends ArrayList {
    public JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            // Elements are cast to TimedSample, which is the only type addRecord adds.
            for (TimedSample entry : (Iterable<TimedSample>) this) {
                JSONObject object = new JSONObject();
                object.put("tm", entry.getTime());
                object.put("nm", entry.getName());
                object.put("tacs", new JSONArray(entry.getTacs()));
                object.put("iacs", new JSONArray(entry.getIacs()));
                jsonArray.put(object);
            }
        } catch (JSONException ex) {
            AgentLogger.logException(ex);
        }
        return jsonArray;
    }
    public boolean addRecord(String name) {
        String n = name;
        if (name == null) {
            n = "null";
        }
        // nanosecond wall-clock timestamp: the wall clock at startup in ns plus the monotonic time since then
        long time = AgentConfig.startTime * 1000000L + (System.nanoTime() - AgentConfig.nanoBase);

        TimedSample entry = new TimedSample(time, n, AgentConfig.tacsProvider.collect(time), AgentConfig.iacsProvider.collect(time));
        add(entry);
        // keep only the most recent entries
        if (size() > 100) {
            remove(0);
        }
        return true;
    }
}
