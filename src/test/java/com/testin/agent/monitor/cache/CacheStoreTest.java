/*
 * Tests the network monitor's cache end to end under Robolectric against a loopback
 * CollectorServer. It records network calls and checks when they are written to Apmdata/Lastsave.
 * It then checks what each FlushScheduler tick does: upload the records, keep the payload as a
 * Tcache_ file while the collector is down, or hold everything back under the app's report
 * settings. Its phases run in order in one test, and each phase starts from the files and settings
 * the one before left.
 */
package com.testin.agent.monitor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AppConfig;
import com.testin.agent.data.NetworkRecord;
import com.testin.agent.monitor.ApmConfig;
import com.testin.agent.monitor.NetworkMonitor;
import com.testin.collector.CollectorServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {
    /**
     * Each call gets its own URL ending in n, so a given record can be picked out of an upload by
     * its url field.
     */
    static void record(int n) throws Exception {
        NetworkRecord.record("http://example.test/" + n, "127.0.0.1", "http", "NA", 1000, 1250, "NA", 200, 5, 0);
        // Blocking on an empty task submitted after the record lets the assertions that follow see
        // the executor's work for that record.
        CacheStore.getInstance().getExecutor().submit(() -> { }).get();
    }

    /** A FlushScheduler tick, waited for. */
    static void tick() throws Exception {
        FlushScheduler.getInstance().run();
        CacheStore.getInstance().getExecutor().submit(() -> { }).get();
    }

    @Test
    public void flushesAtTheTwentyFirstRecordAndUploadsOnATickUnlessTheConfigForbids() throws Exception {
        // Port 0 takes a free port. That port is reused when the server is restarted, so the
        // address given to agent.collector still reaches it.
        CollectorServer collector = new CollectorServer(0);
        System.setProperty("agent.collector", collector.address()); // read when ApmConfig loads
        AgentConfig.appContext = RuntimeEnvironment.getApplication();
        AgentConfig.appConfig = new AppConfig("key", "channel");
        NetworkMonitor.init(AgentConfig.appContext);
        // The monitor keeps Lastsave and any Tcache_ payloads in this folder.
        File dir = new File(ApmConfig.filesDir, "Apmdata");
        File lastsave = new File(dir, "Lastsave");
        for (int i = 0; i < 20; i++) {
            record(i);
        }
        // Twenty records are held without writing Lastsave.
        assertFalse(lastsave.exists());
        record(20);
        // The 21st record writes all 21 at once, one line per record.
        assertEquals(21, Files.readAllLines(lastsave.toPath()).size());
        tick();
        // With the collector up, a tick uploads Lastsave and removes it.
        assertFalse(lastsave.exists());
        JSONObject body = new JSONObject(collector.bodies.get(0));
        assertEquals("subapm", body.getString("ty"));
        // Element 20 of the data array is the 21st record, so the record that triggered the write
        // is in the upload.
        assertEquals("http://example.test/20", body.getJSONArray("data").getJSONObject(20).getString("url"));

        // Collector unreachable: the payload is kept as a Tcache_ file that a later tick sends as it is.
        collector.stop();
        record(21);
        tick();
        File[] kept = dir.listFiles((d, name) -> name.startsWith("Tcache_"));
        // The failed upload leaves exactly one Tcache_ file.
        assertEquals(1, kept.length);
        String payload = new String(Files.readAllBytes(kept[0].toPath()), "UTF-8");
        assertEquals("subapm", new JSONObject(payload).getString("ty"));
        // A new server starts with an empty bodies list, so get(0) below can only be the retried
        // payload.
        collector = new CollectorServer(collector.port());
        tick();
        assertEquals(payload, collector.bodies.get(0));
        // Once sent, the Tcache_ file is deleted.
        assertFalse(kept[0].exists());

        // Report-on-back off and not forced, or Wi-Fi only without Wi-Fi: nothing sent, files stay.
        AgentConfig.appConfig.setReportOnBack(false);
        record(22);
        tick();
        // With report-on-back off, the tick neither sends nor removes Lastsave.
        assertTrue(lastsave.exists());
        AgentConfig.appConfig.setReportOnBack(true).setReportOnlyWifi(true);
        tick();
        assertTrue(lastsave.exists());
        // The only body this server has received is the retried Tcache_ payload, so neither
        // held-back tick sent anything.
        assertEquals(1, collector.bodies.size());
        AgentConfig.appConfig.setReportOnlyWifi(false);
        tick();
        assertFalse(lastsave.exists());
        assertEquals(2, collector.bodies.size());
    }
}
