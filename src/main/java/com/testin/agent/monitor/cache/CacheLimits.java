package com.testin.agent.monitor.cache;

final class CacheLimits {
    // The append file is uploaded as soon as it holds this many bytes.
    static final long maxFileSize = 100 * 1024;
    // The time between FlushScheduler ticks, in milliseconds.
    static final long flushInterval = 60 * 1000;
}
