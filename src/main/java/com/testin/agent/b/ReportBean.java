/*
 * Carries one crash report's fields, with getters and setters only; ReportStore.saveReport copies
 * each field into a column of the same name. Every string field starts non-null: the text parts
 * start as an empty string, and the JSON parts start as an empty object {} or an empty array [].
 * So a report saved before all its setters run still stores valid text in every column.
 */
package com.testin.agent.b;

/**
 * One crash report as it is built and stored. The JSON parts are kept as their text; the stack
 * trace and message are kept URL-encoded.
 */
public class ReportBean {
    private String category = "";
    private String timestamp = "";
    private String type = "";
    private String protocolVersion = "";
    private String deviceInfo = "{}";
    private String machineInfo = "{}";
    private String threads = "[]";
    private String appLog = "";
    private String networkInfo = "{}";
    private String activity = "";
    private String stackTrace = "";
    private String message = "";
    private String sessionData = "[]";
    /**
     * Saved in the integer status column; 0 until setStatus runs.
     */
    private int status = 0;
    private String tag = "";
    /**
     * Saved in the integer reportMode column; it starts at 0, the same default
     * ReportSettings.getReportMode returns.
     */
    private int reportMode = 0;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getMachineInfo() {
        return machineInfo;
    }

    public void setMachineInfo(String machineInfo) {
        this.machineInfo = machineInfo;
    }

    public String getThreads() {
        return threads;
    }

    public void setThreads(String threads) {
        this.threads = threads;
    }

    public String getAppLog() {
        return appLog;
    }

    public void setAppLog(String appLog) {
        this.appLog = appLog;
    }

    public String getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(String networkInfo) {
        this.networkInfo = networkInfo;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Stores the value as given; no encoding happens here, so the caller passes text that is
     * already encoded.
     */
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stored as given, like the stack trace; the caller does any encoding.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getSessionData() {
        return sessionData;
    }

    /**
     * Takes the JSON array as text; nothing here checks that it parses, so malformed text is saved
     * as it is.
     */
    public void setSessionData(String sessionData) {
        this.sessionData = sessionData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getReportMode() {
        return reportMode;
    }

    public void setReportMode(int reportMode) {
        this.reportMode = reportMode;
    }
}
