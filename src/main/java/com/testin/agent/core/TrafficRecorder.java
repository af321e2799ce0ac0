package com.testin.agent.core;

import android.net.TrafficStats;
import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A timestamped series of traffic samples, {"tm", "rx", "tx"}: the device's total counters, or
 * this app's own.
 */
public class TrafficRecorder {
    private static final int MAX_SAMPLES = 100;
    private final boolean total;
    private final LinkedList<JSONObject> samples = new LinkedList<JSONObject>();

    public TrafficRecorder(boolean total) {
        this.total = total;
    }

    /**
     * Samples the counters now, under the given time, and returns that sample.
     */
    public synchronized List<JSONObject> collect(long time) {
        List<JSONObject> ret = new ArrayList<JSONObject>();
        int uid = Process.myUid();
        try {
            JSONObject sample = new JSONObject();
            sample.put("tm", time);
            sample.put("rx", total ? TrafficStats.getTotalRxBytes() : TrafficStats.getUidRxBytes(uid));
            sample.put("tx", total ? TrafficStats.getTotalTxBytes() : TrafficStats.getUidTxBytes(uid));
            samples.add(sample);
            if (samples.size() > MAX_SAMPLES) {
                samples.removeFirst();
            }
            ret.add(sample);
        } catch (JSONException ex) {
            AgentLogger.logException(ex);
        }
        return ret;
    }

    /**
     * The samples taken under the given time or later.
     */
    public synchronized List<JSONObject> collectSince(long time) {
        List<JSONObject> ret = new ArrayList<JSONObject>();
        for (JSONObject sample : samples) {
            if (sample.optLong("tm") >= time) {
                ret.add(sample);
            }
        }
        return ret;
    }
}
