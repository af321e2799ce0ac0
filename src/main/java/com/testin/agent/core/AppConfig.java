/*
 * Holds the app key and channel, which are set once in the constructor, plus user info and five
 * switches that start at fixed defaults. Each setter returns the same object, so a caller can
 * chain calls before handing the config over.
 */
package com.testin.agent.core;

/**
 * The app's settings for the agent, made by the caller and set as AgentConfig.appConfig.
 */
public class AppConfig {
    private final String appKey;
    private final String appChannel;
    /**
     * Empty, not null, until setUserInfo runs.
     */
    private String userInfo = "";
    private boolean openNetworkMonitor = false;
    /**
     * Starts true, while the other four switches start false.
     */
    private boolean reportOnBack = true;
    private boolean reportOnlyWifi = false;
    private boolean appLogPermission = false;
    private boolean debug = false;

    /**
     * Neither argument is checked, so a null key or channel is kept as it is.
     */
    public AppConfig(String appKey, String appChannel) {
        this.appKey = appKey;
        this.appChannel = appChannel;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public String getUserInfo() {
        return userInfo;
    }

    /**
     * Stores the value as given, null included, and returns this object for chaining.
     */
    public AppConfig setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    public boolean isOpenNetworkMonitor() {
        return openNetworkMonitor;
    }

    public AppConfig setOpenNetworkMonitor(boolean openNetworkMonitor) {
        this.openNetworkMonitor = openNetworkMonitor;
        return this;
    }

    public boolean isReportOnBack() {
        return reportOnBack;
    }

    public AppConfig setReportOnBack(boolean reportOnBack) {
        this.reportOnBack = reportOnBack;
        return this;
    }

    public boolean isReportOnlyWifi() {
        return reportOnlyWifi;
    }

    public AppConfig setReportOnlyWifi(boolean reportOnlyWifi) {
        this.reportOnlyWifi = reportOnlyWifi;
        return this;
    }

    public boolean isAppLogPermission() {
        return appLogPermission;
    }

    public AppConfig setAppLogPermission(boolean appLogPermission) {
        this.appLogPermission = appLogPermission;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public AppConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
