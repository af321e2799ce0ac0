/*
 * Sets up the agent as an app would. It sets AgentConfig's context and config with network
 * monitoring on and calls NetworkMonitor.init. It then makes one HTTP request to a loopback
 * server, and builds and saves a crash report. It then flushes the cached network record to a file
 * and prints the record, the stored report count and the report's offline JSON. The assertions
 * check that the record's url is the requested URL and that the store holds one report.
 */
package com.testin.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.k7k7.Fixture;
import com.testin.agent.b.ReportBean;
import com.testin.agent.b.ReportStore;
import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AppConfig;
import com.testin.agent.e.ReportBuilder;
import com.testin.agent.monitor.ApmConfig;
import com.testin.agent.monitor.NetworkMonitor;
import com.testin.agent.monitor.cache.CacheStore;
import com.testin.agent.util.DeviceUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: what an app does to use the agent, and what came out. */
@RunWith(RobolectricTestRunner.class)
public class AgentExampleTest {
    @Test
    public void example() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AgentConfig.appContext = app;
        AgentConfig.appConfig = new AppConfig("my-app-key", "my-channel").setOpenNetworkMonitor(true);
        NetworkMonitor.init(app);

        // The request runs after init, so the monitor can record it.
        Fixture.Server server = new Fixture.Server("/hello", "text/plain", "hello".getBytes());
        try (InputStream in = new URL(server.url("/hello")).openStream()) {
            in.readAllBytes();
        }

        String stack = "java.lang.IllegalStateException: example crash\n\tat com.example.Game.play(Game.java:42)";
        // The 10 and the "example" tag are passed as in ReportTest.
        ReportBean report = ReportBuilder.createReport(app, 0, 10, "example crash", stack, "example");
        ReportBuilder.saveReport(app, report);

        // Flush the cached network records to Apmdata/Lastsave now rather than at the next tick.
        CacheStore.getInstance().flushRecords();
        // An empty task is submitted and awaited after the flush, so the file is read only after
        // that task has run.
        CacheStore.getInstance().getExecutor().submit(() -> { }).get();
        String records = DeviceUtils.readFile(ApmConfig.filesDir + "/Apmdata/Lastsave");
        System.out.println("network record: " + records);
        System.out.println("stored reports: " + new ReportStore(app).getReportCount());
        System.out.println("crash report: " + ReportBuilder.buildOfflineJson(report));
        // There was one request, so the file holds a single JSON line, and trim removes its line
        // break.
        assertEquals(server.url("/hello"), new JSONObject(records.trim()).getString("url"));
        assertEquals(1, new ReportStore(app).getReportCount());
    }
}
