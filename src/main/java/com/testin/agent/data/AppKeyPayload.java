/*
 * Serializes an app-key record to a JSON string: the constructor stores the code and timestamp and
 * sets fixed protocol and SDK version strings, and toJson reads the app key from the shared
 * AgentConfig.appConfig at call time.
 */
package com.testin.agent.data;

import com.testin.agent.core.AgentConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyPayload {
    protected long timestamp = 0L;
    private String protocolVersion = "NA";
    private String appCode = "NA";
    private int type = 0;
    private String sdkVersion = "NA";

    public AppKeyPayload(String code, long time) {
        timestamp = time;
        appCode = code;
        protocolVersion = "5.1.1";
        sdkVersion = "2.0.6";
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        // When appConfig is null the result is the empty object "{}". A JSONException stops the
        // filling, and the keys already put are still returned.
        if (AgentConfig.appConfig != null) {
            try {
                json.put("ak", AgentConfig.appConfig.getAppKey());
                json.put("tm", timestamp);
                json.put("pro", protocolVersion);
                json.put("ac", appCode);
                json.put("ty", type);
                json.put("sv", sdkVersion);
            } catch (JSONException ex) {
            }
        }
        return json.toString();
    }
}
