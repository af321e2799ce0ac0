/*
 * Turns on network monitoring by installing process-wide hooks for URL stream handlers and socket
 * implementations, both sharing one HookRegistry. init records the APM settings and, when the app
 * config allows it, calls enableMonitoring. enableMonitoring checks device support and then tries
 * each hook separately. The started flag makes this installation run at most once per process.
 */
package com.testin.agent.monitor;

import android.content.Context;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.monitor.hook.socket.MonitoredSocketFactory;
import com.testin.agent.monitor.hook.url.MonitoredUrlStreamHandlerFactory;
import com.testin.agent.monitor.hook.HookRegistry;
import com.testin.agent.monitor.hook.MonitorSupport;
import com.testin.agent.e.CrashLogger;

import java.net.Socket;
import java.net.URL;

public class NetworkMonitor {
    private static HookRegistry state = new HookRegistry();
    private static boolean initialized = false;
    private static boolean started = false;

    public static synchronized void init(Context context) {
        ApmConfig.init(context);
        // AgentConfig.appConfig must be set before init is called, since it is read here without a
        // null check.
        if (AgentConfig.appConfig.isOpenNetworkMonitor()) {
            enableMonitoring(context);
        }
    }

    private static synchronized void enableMonitoring(Context context) {
        if (!MonitorSupport.isSupported()) {
            CrashLogger.logInfo("Device doesn't supports Network Monitoring");
            return;
        }
        if (started) {
            return;
        }

        CrashLogger.logInfo("Network Monitoring Initializing......");

        // Set before the attempts, so a failed installation is not retried on later calls.
        started = true;

        try {
            // Each of these factories can be set only once per JVM, and a second attempt throws
            // (an Error in the URL case). Catching Throwable keeps either failure from stopping
            // the other hook.
            URL.setURLStreamHandlerFactory(new MonitoredUrlStreamHandlerFactory(state));
            initialized = true;
        }
        catch (Throwable e) {
            CrashLogger.logDebug("Exception for setURLStreamHandlerFactory: " + e.toString());
        }
        try {
            Socket.setSocketImplFactory(new MonitoredSocketFactory(state));
            initialized = true;
        }
        catch (Throwable e) {
            CrashLogger.logDebug("Exception for setSocketImplFactory: " + e.toString());
        }

        // initialized becomes true if either hook went in, so success is reported even when only
        // one of the two was installed.
        if (initialized) {
            CrashLogger.logInfo("Network monitoring was initialized successfully.");
        } else {
            CrashLogger.logInfo("Network monitoring was initialized failed!!!");
        }
    }
}
