package com.testin.agent.monitor.base;

import com.testin.agent.core.AgentLogger;
import com.testin.agent.monitor.cache.CacheStore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Uploader {
    private static final int TIMEOUT = 10000;

    /**
     * POSTs data to url. An upload that fails (no connection, or an answer other than 2xx) is
     * kept as a Tcache_ file when keepOnFailure is set, and a later tick sends it as it is.
     */
    public void upload(String url, String data, boolean keepOnFailure) {
        boolean sent = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            sent = code >= 200 && code < 300;
            conn.disconnect();
        } catch (IOException ex) {
            AgentLogger.logException(ex);
        }
        if (!sent && keepOnFailure) {
            CacheStore.getInstance().writeCacheFile(data);
        }
    }
}
