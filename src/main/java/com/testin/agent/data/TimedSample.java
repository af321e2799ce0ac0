package com.testin.agent.data;

import org.json.JSONObject;

import java.util.List;

/**
 * One breadcrumb: its time, its name, and the device's (tacs) and the app's (iacs) traffic samples
 * taken with it.
 */
public class TimedSample {
    private final long time;
    private final String name;
    private final List<JSONObject> tacs;
    private final List<JSONObject> iacs;

    public TimedSample(long time, String name, List<JSONObject> tacs, List<JSONObject> iacs) {
        this.time = time;
        this.name = name;
        this.tacs = tacs;
        this.iacs = iacs;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public List<JSONObject> getTacs() {
        return tacs;
    }

    public List<JSONObject> getIacs() {
        return iacs;
    }
}
