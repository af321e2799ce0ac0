/*
 * Collects one report's parts through setters and turns them into one of two JSON objects. Both
 * objects hold the keys common() writes, and each adds its own. Every field starts as an empty
 * string, zero or an empty array, so a payload whose setters never ran still yields every key.
 */
package com.testin.agent.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "data" part of a crash report body. The upload body carries the thread stacks and the status
 * but no message; the offline body carries the message but no thread stacks and no status.
 */
public class ReportPayload {
    private String activity = "";
    private String stackTrace = "";
    private String appLog = "";
    private String category = "";
    private JSONArray sessionData = new JSONArray();
    private JSONArray threads = new JSONArray();
    private String timestamp = "";
    private int status = 0;
    private int reportMode = 0;
    private String message = "";

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setAppLog(String appLog) {
        this.appLog = appLog;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The array is kept by reference, so changing it after this call changes every body built
     * later.
     */
    public void setSessionData(JSONArray sessionData) {
        this.sessionData = sessionData;
    }

    public void setThreads(JSONArray threads) {
        this.threads = threads;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReportMode(int reportMode) {
        this.reportMode = reportMode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Example: with status 2, the result holds act, st, log, cat, ses, tm and rm, then thds with
     * the thread array and sts 2, and no msg.
     */
    public JSONObject toUploadJson() throws JSONException {
        JSONObject json = common();
        json.put("thds", threads);
        json.put("sts", status);
        return json;
    }

    /**
     * Adds msg to the common keys; thds and sts are left out whatever was set.
     */
    public JSONObject toOfflineJson() throws JSONException {
        JSONObject json = common();
        json.put("msg", message);
        return json;
    }

    /**
     * Makes a fresh object on each call, so the upload body and the offline body can both be built
     * from one payload without sharing keys.
     */
    private JSONObject common() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("act", activity);
        json.put("st", stackTrace);
        json.put("log", appLog);
        json.put("cat", category);
        json.put("ses", sessionData);
        json.put("tm", timestamp);
        json.put("rm", reportMode);
        return json;
    }
}
