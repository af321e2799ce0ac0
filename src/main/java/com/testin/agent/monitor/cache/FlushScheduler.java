/*
 * Runs periodic cache flushes for CacheStore on a single scheduled thread. The lazily created
 * singleton schedules one fixed-rate task, at CacheLimits.flushInterval milliseconds, the first
 * time start is called. Each run asks the store to queue a flush of pending records and an upload
 * with a null file name.
 */
package com.testin.agent.monitor.cache;

import com.testin.agent.core.AgentLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class FlushScheduler implements Runnable {
    private static FlushScheduler instance = null;
    /**
     * One static lock guards instance creation, scheduling and each run, so none of these overlap.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private AtomicBoolean started = new AtomicBoolean(false);
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture scheduledTask;
    private FlushScheduler() {}

    public static FlushScheduler getInstance() {
        lock.lock();
        try {
            if (instance == null) {
                instance = new FlushScheduler();
            }
        } finally {
            lock.unlock();
        }
        return instance;
    }

    private void schedule() {
        // schedule is called only from start under the lock, so only the first start schedules and
        // later calls do nothing.
        if (!started.get()) {
            started.set(true);
            // The first run comes one full interval after start, not immediately.
            scheduledTask = executor.scheduleAtFixedRate(this, CacheLimits.flushInterval,
                    CacheLimits.flushInterval, TimeUnit.MILLISECONDS);
        }
    }

    public void start() {
        // Acts on the static instance rather than on this, so it does nothing until getInstance
        // has created one.
        if (instance != null) {
            lock.lock();
            try {
                instance.schedule();
            } finally {
                lock.unlock();
            }
        }
    }
    @Override
    public void run() {
        if (instance.started.get()) {
            lock.lock();
            try {
                CacheStore.getInstance().flushRecords();
                CacheStore.getInstance().uploadInBackground(null);
            } catch (Exception ex) {
                AgentLogger.logException(ex);
            } finally {
                lock.unlock();
            }
        }
    }
}
