package com.testin.agent.monitor.hook;

import com.testin.agent.monitor.hook.socket.MonitoredSocketFactory;

public class MonitorSupport {
    /**
     * True when the platform's socket implementation can be reached. On Java 9 and later this
     * needs java.net opened to the agent (--add-opens java.base/java.net=ALL-UNNAMED).
     */
    public static boolean isSupported() {
        try {
            MonitoredSocketFactory.newPlatformImpl();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
