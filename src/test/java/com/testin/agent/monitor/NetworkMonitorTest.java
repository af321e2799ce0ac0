/*
 * Checks that NetworkMonitor hooks HTTP connections and plain sockets only once monitoring is on.
 * With monitoring off, a GET and a socket connect leave no records. After monitoring is enabled
 * and init runs again, four requests give four records in order: a GET, a POST, a refused GET and
 * a raw socket exchange. An upload to the collector address leaves no record. records() flushes
 * CacheStore into Apmdata/Lastsave, parses one JSON object per line, and deletes the file so the
 * next call sees only new records.
 */
package com.testin.agent.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.k7k7.Fixture;
import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AppConfig;
import com.testin.agent.monitor.base.Uploader;
import com.testin.agent.monitor.cache.CacheStore;
import com.testin.collector.CollectorServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    /** The records cached so far: flushed to Lastsave, read and removed. */
    static List<JSONObject> records() throws Exception {
        CacheStore.getInstance().flushRecords();
        // An empty task is awaited behind the flush, so Lastsave is read only after that task has
        // run.
        CacheStore.getInstance().getExecutor().submit(() -> { }).get();
        List<JSONObject> ret = new ArrayList<JSONObject>();
        File file = new File(ApmConfig.filesDir + "/Apmdata/Lastsave");
        for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
            ret.add(new JSONObject(line));
        }
        file.delete();
        return ret;
    }

    static String summary(JSONObject r) throws Exception {
        return r.getString("url") + " " + r.getString("hostip") + " " + r.getInt("sc") + " " + r.getString("cty")
                + " " + r.getLong("in") + " " + r.getLong("out") + " " + r.getString("pro");
    }

    static void get(String url) throws Exception {
        new URL(url).openStream().readAllBytes();
    }

    // Both hooks can be set once per JVM, so monitoring off comes first.
    @Test
    public void initHooksHttpAndSocketsOnlyWhenMonitoringIsOn() throws Exception {
        // Port 0 gets a free port, and its address feeds the agent.collector property.
        CollectorServer collector = new CollectorServer(0);
        System.setProperty("agent.collector", collector.address()); // read when ApmConfig loads
        AgentConfig.appContext = RuntimeEnvironment.getApplication();
        AgentConfig.appConfig = new AppConfig("key", "channel");
        Fixture.Server server = new Fixture.Server("/page", "text/plain", "hello".getBytes());
        NetworkMonitor.init(AgentConfig.appContext);
        get(server.url("/page"));
        new Socket("127.0.0.1", server.http.getAddress().getPort()).close();
        // With monitoring off, neither the GET nor the socket left a record.
        assertEquals(0, records().size());

        AgentConfig.appConfig.setOpenNetworkMonitor(true);
        // init runs a second time with monitoring on, and this call installs the hooks.
        NetworkMonitor.init(AgentConfig.appContext);
        get(server.url("/page"));
        HttpURLConnection post = (HttpURLConnection) new URL(server.url("/page")).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("abc".getBytes());
        post.getInputStream().readAllBytes();
        ServerSocket closed = new ServerSocket(0);
        // The port is bound and then closed, so nothing listens there and the GET is refused.
        closed.close();
        String failing = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        try {
            get(failing);
        } catch (java.net.ConnectException expected) {
        }
        // HTTP/1.0 with no keep-alive makes the server close after replying, so readAllBytes
        // returns. The request is 22 bytes.
        byte[] request = "GET /page HTTP/1.0\r\n\r\n".getBytes();
        byte[] response;
        int port = server.http.getAddress().getPort();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request);
            response = socket.getInputStream().readAllBytes();
        }

        new Uploader().upload(ApmConfig.apmUploadPath, "{}", false); // the collector's: not recorded
        // The collector got the body, yet only four records follow, so this upload was not
        // recorded.
        assertEquals(1, collector.bodies.size());

        List<JSONObject> r = records();
        assertEquals(4, r.size());
        assertEquals(server.url("/page") + " 127.0.0.1 200 text/plain 5 0 NA", summary(r.get(0)));
        assertTrue(r.get(0).getLong("tm") > 0);
        // out is 3, the bytes of "abc" that the POST sent.
        assertEquals(server.url("/page") + " 127.0.0.1 200 text/plain 5 3 NA", summary(r.get(1)));
        assertTrue(server.received.contains("POST abc"));
        // A refused request records status 0, NA and zero bytes, with the exception class in pro.
        assertTrue(summary(r.get(2)).startsWith(failing + " 127.0.0.1 0 NA 0 0 java.net.ConnectException"));
        // A raw socket record uses host:port as its url, and in and out equal the bytes read and
        // written.
        assertEquals("127.0.0.1:" + port + " 127.0.0.1 0 NA " + response.length + " " + request.length + " NA",
                summary(r.get(3)));
    }
}
