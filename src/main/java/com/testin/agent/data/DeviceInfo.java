/*
 * Builds one process-wide device description and hand-assembles it as a JSON string. getInstance
 * creates the instance from the first Context it receives and, on each call, refreshes only the
 * orientation. toJson combines these cached fields with the channel from AgentConfig.appConfig,
 * the public static screen size, fixed version markers, and a location read from LocationProvider.
 */
package com.testin.agent.data;

import android.content.Context;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.util.DeviceUtils;
import com.testin.agent.util.LocationProvider;

public class DeviceInfo {
    private static DeviceInfo instance = null;
    /**
     * No method here assigns these, so toJson reports 0 until some caller sets them; being static,
     * they are shared by every caller.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private String deviceId = "NA";
    private String appVersion = "NA";
    private String osVersion = "NA";
    private String model = "NA";
    private String packageName = "NA";
    private String orientation = "undefined";
    private Context context = null;

    private DeviceInfo(Context context) {
        deviceId = DeviceUtils.getDeviceId(context);
        appVersion = DeviceUtils.getAppVersion(context);
        osVersion = android.os.Build.VERSION.RELEASE;
        model = android.os.Build.BRAND + "/" + android.os.Build.MODEL;
        packageName = context.getPackageName();
        this.context = context;
    }

    /**
     * The Context from the first call is kept for location lookups and the cached identity fields;
     * contexts passed later feed only the orientation lookup.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        instance.orientation = DeviceUtils.getOrientation(context);
        return instance;
    }

    public String toJson() {
        // The text is built by hand, so the quoting differs by key. The screen sizes come out as
        // quoted strings while on is a bare number, e.g.
        // "sh":"1920","sw":"1080","sv":"2.0.6","on":1.
        StringBuffer ret = new StringBuffer();
        String channelID = "";
        // Without appConfig, the chid key is still written, with an empty value rather than being
        // left out.
        if (AgentConfig.appConfig != null) {
            channelID = AgentConfig.appConfig.getAppChannel();
        }
        ret.append("{");
        ret.append("\"und\":");
        ret.append("\"" + deviceId + "\"");
        ret.append(",");
        ret.append("\"av\":");
        ret.append("\"" + appVersion + "\"");
        ret.append(",");
        ret.append("\"ov\":");
        ret.append("\"" + osVersion + "\"");
        ret.append(",");
        ret.append("\"mt\":");
        ret.append("\"" + model + "\"");
        ret.append(",");
        ret.append("\"chid\":");
        ret.append("\"" + channelID + "\"");
        ret.append(",");
        ret.append("\"pgn\":");
        ret.append("\"" + packageName + "\"");
        ret.append(",");
        ret.append("\"ori\":");
        ret.append("\"" + orientation + "\"");
        ret.append(",");
        ret.append("\"sh\":");
        ret.append("\"" + screenHeight + "\"");
        ret.append(",");
        ret.append("\"sw\":");
        ret.append("\"" + screenWidth + "\"");
        ret.append(",");
        ret.append("\"sv\":");
        ret.append("\"2.0.6\"");
        ret.append(",");
        ret.append("\"on\":");
        ret.append("1");
        ret.append(",");
        ret.append("\"pro\":");
        ret.append("\"5.1.1\"");
        // Appends a nested loc object with lot (longitude) then lat (latitude) as bare numbers,
        // fetched from LocationProvider on every call.
        if (context != null) {
            ret.append(",");
            ret.append("\"loc\":");
            ret.append("{");
            ret.append("\"lot\":");
            ret.append(LocationProvider.getInstance(context).longitude());
            ret.append(",");
            ret.append("\"lat\":");
            ret.append(LocationProvider.getInstance(context).latitude());
            ret.append("}");
        }
        ret.append("}");
        return ret.toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getModel() {
        return model;
    }

    public String getPackageName() {
        return packageName;
    }
}
