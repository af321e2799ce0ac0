package com.testin.agent.monitor.cache;

/**
 * Appends the pending records to the Lastsave file, one JSON record a line, and clears them once
 * they are written. When the append fails they stay pending for the next flush.
 */
final class CacheFlushTask implements Runnable {
    private final CacheStore store;

    CacheFlushTask(CacheStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        synchronized (store) {
            if (store.pendingRecords.isEmpty()) {
                return;
            }
            StringBuilder data = new StringBuilder();
            for (Object record : store.pendingRecords) {
                data.append(record).append('\n');
            }
            if (store.appendToFile(data.toString())) {
                store.pendingRecords.clear();
            }
        }
    }
}
