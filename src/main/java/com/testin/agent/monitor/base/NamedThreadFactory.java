/*
 * Names each thread AgentWorker- plus a counter that every factory instance shares, so the names
 * stay unique across factories: 1, 2, 3 and on.
 */
package com.testin.agent.monitor.base;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private static final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "AgentWorker-" + count.incrementAndGet());
    }
}
