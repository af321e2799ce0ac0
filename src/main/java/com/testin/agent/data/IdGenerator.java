/*
 * Builds a JSON text from the app context, naming the kind of the active network and the
 * operator's name. With no context, or when a system service is missing, it falls back to "none"
 * and an empty operator.
 */
package com.testin.agent.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AgentLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network a report is made on, the JSON object sent under "nwt": "nt" is wifi, mobile or none,
 * "op" the mobile operator's name.
 */
public class IdGenerator {
    public String generate() {
        JSONObject json = new JSONObject();
        Context context = AgentConfig.appContext;
        try {
            String type = "none";
            String operator = "";
            if (context != null) {
                // The connectivity service may be null, so the network info is read only when the
                // service exists.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                // A network that exists but is not connected still counts as none.
                if (info != null && info.isConnected()) {
                    // Any connected type other than wifi, ethernet included, is reported as
                    // mobile.
                    type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
                }
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The null check keeps op an empty string rather than null.
                if (tm != null && tm.getNetworkOperatorName() != null) {
                    operator = tm.getNetworkOperatorName();
                }
            }
            json.put("nt", type);
            json.put("op", operator);
        } catch (JSONException ex) {
            AgentLogger.logException(ex);
        }
        // After a JSONException the object may hold only the keys put before it; the text is
        // returned anyway.
        return json.toString();
    }
}
