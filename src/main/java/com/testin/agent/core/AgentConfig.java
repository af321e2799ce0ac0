package com.testin.agent.core;

import android.content.Context;

import com.testin.agent.data.NetworkRecordList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The agent's shared state. The caller sets appContext and appConfig before it uses the agent.
 */
public class AgentConfig {
    private static final AgentConfig instance = new AgentConfig();
    public static Context appContext = null;
    public static AppConfig appConfig = null;
    // The monotonic and the wall clock at the agent's start.
    public static final long nanoBase = System.nanoTime();
    public static final long startTime = System.currentTimeMillis();
    public static boolean forceReport = false;
    public static final NetworkRecordList bbsList = new NetworkRecordList();
    // The device's total traffic and this app's own.
    public static final TrafficRecorder tacsProvider = new TrafficRecorder(true);
    public static final TrafficRecorder iacsProvider = new TrafficRecorder(false);

    // Threads left out of thread dumps, such as the agent's own.
    public final Set<Long> excludedThreadIds = Collections.synchronizedSet(new HashSet<Long>());

    public static AgentConfig getInstance() {
        return instance;
    }
}
