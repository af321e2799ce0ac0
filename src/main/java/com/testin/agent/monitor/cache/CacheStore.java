/*
 * Buffers network records in memory and on disk under the files directory, then uploads them to
 * the APM path. cacheRecord adds tacs and iacs arrays to each record and, past 20 pending records,
 * queues a CacheFlushTask on a one-thread executor. appendToFile grows the Lastsave file and
 * queues an UploadTask once the file reaches CacheLimits.maxFileSize. uploadFile sends Tcache_
 * files as they are and wraps other files in a subapm TypedPayload. Creating the lazy singleton
 * makes the Apmdata directory and starts the FlushScheduler.
 */
package com.testin.agent.monitor.cache;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AgentLogger;
import com.testin.agent.data.TypedPayload;
import com.testin.agent.monitor.base.NamedThreadFactory;
import com.testin.agent.monitor.base.Uploader;
import com.testin.agent.monitor.ApmConfig;
import com.testin.agent.e.CrashLogger;
import com.testin.agent.util.DeviceUtils;
import com.testin.agent.monitor.base.AbstractStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CacheStore extends AbstractStore {
    private static CacheStore instance = null;
    String cacheDir;
    private String lastSaveFile;

    List pendingRecords = new ArrayList();

    private CacheStore() {
        init();
    }

    public static synchronized CacheStore getInstance() {
        if(instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    /**
     * When readFile gives null or empty data, nothing is sent or deleted. A non-Tcache_ file is
     * kept if setData rejects its content.
     */
    final synchronized void uploadFile(String fileName) {
        String data = DeviceUtils.readFile(fileName);
        if (data != null && data.length() > 0) {
            if (fileName.contains("Tcache_")) {
                new Uploader().upload(ApmConfig.apmUploadPath, data, true);
                new File(fileName).delete();
            } else {
                TypedPayload dataTyped = new TypedPayload("subapm", System.currentTimeMillis());
                if (dataTyped.setData(data)) {
                    new Uploader().upload(ApmConfig.apmUploadPath, dataTyped.toJson(), true);
                    new File(fileName).delete();
                }
            }
        }
    }

    private void init() {
        // Depends on ApmConfig.init having already run, so that filesDir is set.
        cacheDir = ApmConfig.filesDir + "/Apmdata";
        lastSaveFile = cacheDir + "/Lastsave";

        File dir = new File(cacheDir);
        if (!dir.exists()) {
            // mkdir creates only the last path level, so the files directory itself must already
            // exist.
            dir.mkdir();
        }
        // Starting the scheduler here means the periodic flushes begin as soon as the store
        // exists.
        FlushScheduler.getInstance().start();
    }

    final synchronized boolean appendToFile(String data) {
        // The size check below runs after the write, so the data just appended counts toward the
        // limit.
        File file = getSaveFile();
        // Opened in append mode, so data accumulates in Lastsave across calls.
        try (FileWriter writer = new FileWriter(lastSaveFile, true)) {
            writer.write(data);
        } catch(IOException ex) {
            AgentLogger.logException(ex);
            return false;
        }

        // Reaching the limit only queues an upload; uploadInBackground may still skip it because
        // of the background and Wi-Fi settings.
        if (file.length() >= CacheLimits.maxFileSize) {
            uploadInBackground(file.getAbsolutePath());
        }

        return true;
    }

    private String enrichJson(String source) {
        long timestamp = System.currentTimeMillis();
        String ret = source;
        try {
            JSONObject object = new JSONObject(source);
            // A non-zero tm in the record sets the time used to collect iacs and tacs. With tm 0
            // or no tm, the current time in milliseconds is used.
            if (object.has("tm") && 0 != object.getLong("tm")) {
                timestamp = object.getLong("tm");
            }
            object.put("iacs", new JSONArray(AgentConfig.iacsProvider.collect(timestamp)));
            object.put("tacs", new JSONArray(AgentConfig.tacsProvider.collect(timestamp)));
            ret = object.toString();
        } catch (Exception e) {
            AgentLogger.logException(e);
        }

        return ret;
    }

    public synchronized void cacheRecord(String record) {
        record = enrichJson(record);
        pendingRecords.add(record);
        CrashLogger.logDebug("Record network to cache: " + record);
        // The 21st pending record triggers a flush. flushRecords only queues a task and does not
        // clear the list here.
        if (pendingRecords.size() > 20) {
            flushRecords();
            CrashLogger.logDebug("Save cache list of APM into file.");
        }
    }

    public ExecutorService getExecutor() {
        // executor comes from the parent class. It is created here as a one-thread pool, so queued
        // flush and upload tasks run one at a time in the order they were submitted.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }

    public synchronized boolean writeCacheFile(String data) {
        boolean ret = true;
        // Each call writes a file named by the current millisecond, e.g. Apmdata/Tcache_123456.
        // Two calls in the same millisecond append to the same file.
        String cacheFile = cacheDir + "/Tcache_" + System.currentTimeMillis();
        try (FileWriter writer = new FileWriter(cacheFile, true)) {
            writer.write(data);
        } catch (IOException ex) {
            AgentLogger.logException(ex);
            ret = false;
        }
        return ret;
    }

    public synchronized void flushRecords() {
        // The Thread is used only as a Runnable: the executor invokes its run method on the pool
        // thread and never starts the Thread itself.
        Thread thread = new NamedThreadFactory().newThread(new CacheFlushTask(this));
        if (getExecutor() != null) {
            getExecutor().execute(thread);
        }
    }

    public synchronized void uploadInBackground(String fileName) {
        // Upload is skipped unless background reporting is enabled or forced, and also when the
        // config requires Wi-Fi and Wi-Fi is off. FlushScheduler passes a null fileName.
        if ((!AgentConfig.appConfig.isReportOnBack() && !AgentConfig.forceReport) ||
                (!DeviceUtils.isWifiConnected() && AgentConfig.appConfig.isReportOnlyWifi())) {
            return;
        }
        Thread thread = new NamedThreadFactory().newThread(new UploadTask(this, fileName));
        if (getExecutor() != null) {
            getExecutor().execute(thread);
        }
    }

    public synchronized File getSaveFile() {
        File file = new File(lastSaveFile);
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException ex) {
                AgentLogger.logException(ex);
                // Callers get null when the file did not exist and could not be created.
                file = null;
            }
        }
        return file;
    }
}
