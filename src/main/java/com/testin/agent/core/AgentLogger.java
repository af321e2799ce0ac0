/*
 * Logs a caught exception with its stack trace as a warning under the TestinAgent tag.
 */
package com.testin.agent.core;

import android.util.Log;

public class AgentLogger {
    public static void logException(Throwable ex) {
        Log.w("TestinAgent", ex.toString(), ex);
    }
}
