package com.testin.agent.e;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored report settings, in the "TestinAgent" preferences: "reportMode" (sent with each
 * report, default 0) and "maxCachedReports" (how many stored reports make the cache full, default 10).
 */
public class ReportSettings {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("TestinAgent", Context.MODE_PRIVATE);
    }

    public static int getReportMode(Context context) {
        return prefs(context).getInt("reportMode", 0);
    }

    public static int getMaxCachedReports(Context context) {
        return prefs(context).getInt("maxCachedReports", 10);
    }
}
