package com.testin.agent.monitor.cache;

import java.io.File;

/**
 * Uploads one file, or, when the name is null, every cached file: Lastsave and the Tcache_ files.
 * The directory is listed once, so a file left by a failed upload waits for the next tick.
 */
final class UploadTask implements Runnable {
    private final CacheStore store;
    private final String fileName;

    UploadTask(CacheStore store, String fileName) {
        this.store = store;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (fileName != null) {
            store.uploadFile(fileName);
            return;
        }
        File[] files = new File(store.cacheDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().equals("Lastsave") || file.getName().startsWith("Tcache_")) {
                store.uploadFile(file.getAbsolutePath());
            }
        }
    }
}
