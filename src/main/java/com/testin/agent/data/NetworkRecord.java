/*
 * Captures one network request as a record and hands its JSON to the APM cache. The static record
 * method is the entry point: it fills a new instance from the request details, derives the latency
 * and calls send. send passes toJson's output to CacheStore.getInstance().cacheRecord. omhId and
 * omhName are never assigned in this class, so toJson writes them as empty strings.
 */
package com.testin.agent.data;

import com.testin.agent.core.AgentLogger;
import com.testin.agent.monitor.cache.CacheStore;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRecord {
    private String url = "";
    private String hostIp = "";
    private String protocol = "NA";
    private String type = "NA";
    private String contentType = "NA";
    private Long time = 0L;
    private Long latency = 0L;
    private  Long bytesIn = 0L;
    private  Long bytesOut = 0L;
    private Integer statusCode = 0;
    private UUID omhId = null;
    private String omhName = null;

    private NetworkRecord(String url) {
        this.url = url;
    }

    public final static void record(String url, String hostIp, String type,
        String contentType, long time, long endTime, String errorType,
        int statusCode, long bytesIn, long bytesOut) {
        NetworkRecord record = new NetworkRecord(url);
        record.hostIp = hostIp;
        record.type = type;
        record.contentType = contentType;
        record.time = time;
        // The errorType argument is stored in protocol and serialized under the "pro" key.
        record.protocol = errorType;
        // For example, time 1000 and endTime 1250 give latency 250. Time 0 gives 0, not
        // -endTime.
        record.latency = time == 0 ? 0 : endTime - time;
        record.statusCode = statusCode;
        record.bytesOut = bytesOut;
        record.bytesIn = bytesIn;
        record.send();
    }

    /**
     * Each call caches a fresh JSON snapshot, so calling send twice stores the record twice.
     */
    public void send() {
        CacheStore.getInstance().cacheRecord(toJson());
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        // A JSONException ends the filling early and is logged; the keys already put are still
        // returned.
        try {
            json.put("url", url);
            json.put("hostip", hostIp);
            json.put("pro", protocol);
            json.put("ty", type);
            json.put("cty", contentType);
            json.put("tm", time);
            json.put("latency", latency);
            json.put("sc", statusCode);
            json.put("in", bytesIn);
            json.put("out", bytesOut);
            // Null values are written as "" rather than left out, so every record carries the same
            // set of keys.
            if (omhId != null) {
                json.put("omhid", omhId.toString());
            } else {
                json.put("omhid", "");
            }
            if (omhName != null) {
                json.put("omhnm", omhName);
            } else {
                json.put("omhnm", "");
            }
        } catch (JSONException ex) {
            AgentLogger.logException(ex);
        }
        return json.toString();
    }
}
