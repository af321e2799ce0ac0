/*
 * Tests ReportBuilder's crash reports and identity payloads, the ReportStore cap, and the
 * breadcrumb list in AgentConfig.bbsList. Each test installs a new AppConfig with key, channel and
 * user info, clears the breadcrumbs, and clears DeviceInfo's cached instance through reflection.
 * Reports come from createReport: a first argument of 0 logs a Java crash and 1 logs an NDK crash.
 * Debug output is read back from ShadowLog under the TestinAgent tag.
 */
package com.testin.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;

import com.k7k7.Fixture;
import com.testin.agent.b.ReportBean;
import com.testin.agent.b.ReportStore;
import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AppConfig;
import com.testin.agent.data.AppKeyPayload;
import com.testin.agent.data.DeviceInfo;
import com.testin.agent.e.ReportBuilder;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * One exception line and one frame, so the trace contains a newline.
     */
    private static final String STACK = "java.lang.IllegalStateException: boom\n\tat com.k7k7.A.b(A.java:7)";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AgentConfig.appContext = app;
        AgentConfig.appConfig = new AppConfig("key", "channel").setUserInfo("player 1");
        AgentConfig.bbsList.clear();
        // DeviceInfo keeps the first context for good; each test has its own application.
        Field instance = DeviceInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static field is set to null so that getInstance builds a new one for this test's
        // application.
        instance.set(null, null);
    }

    @Test
    public void crashReportGivesUploadAndOfflineBodies() throws Exception {
        Activity activity = Fixture.startApp();
        AgentConfig.bbsList.addRecord("login");
        // The activity is passed as the context, so the report's act field names its class.
        ReportBean report = ReportBuilder.createReport(activity, 0, 10, "boom & more", STACK, "tag");
        // The stored trace holds no newline, yet the payload's st field below returns STACK
        // unchanged.
        assertFalse(report.getStackTrace().contains("\n"));

        JSONObject upload = new JSONObject(ReportBuilder.buildUploadPayload(report));
        assertEquals("5.1.1", upload.getString("pro"));
        assertEquals("channel", upload.getJSONObject("dei").getString("chid"));
        assertTrue(upload.getJSONObject("mach").has("cpu"));
        // The network type must be one of these three values.
        assertTrue(upload.getJSONObject("nwt").getString("nt").matches("wifi|mobile|none"));
        JSONObject data = upload.getJSONObject("data");
        assertEquals(STACK, data.getString("st"));
        assertEquals(activity.getClass().getName(), data.getString("act"));
        assertEquals(0, data.getInt("sts"));
        assertFalse(data.has("msg"));
        assertTrue(data.getJSONArray("thds").toString().contains(Thread.currentThread().getName()));
        JSONArray session = data.getJSONArray("ses");
        assertEquals("player 1", session.getJSONObject(0).getString("une"));
        // Session entries: [0] holds user info, [1] holds breadcrumbs, [2] holds tacs.
        JSONArray bbs = session.getJSONObject(1).getJSONArray("bbs");
        // A tm breadcrumb comes before the recorded login one.
        assertEquals("tm", bbs.getJSONObject(0).getString("nm"));
        assertEquals("login", bbs.getJSONObject(1).getString("nm"));
        // The list still holds one record, so the tm entry goes only into the report.
        assertEquals(1, AgentConfig.bbsList.size());
        assertTrue(session.getJSONObject(2).has("tacs"));

        JSONObject offline = new JSONObject(ReportBuilder.buildOfflineJson(report)).getJSONObject("data");
        assertEquals("boom & more", offline.getString("msg"));
        assertEquals(STACK, offline.getString("st"));
        // The offline body keeps msg and st and drops thds and sts.
        assertFalse(offline.has("thds") || offline.has("sts"));

        // With the application as context and 11, the thread list is the empty array.
        assertEquals("[]", ReportBuilder.createReport(app, 0, 11, "m", STACK, "t").getThreads());
    }

    @Test
    public void debugModeLogsJavaAndNdkCrashes() throws Exception {
        AgentConfig.appConfig.setDebug(true);
        // Robolectric's StatFs block size is 4096, so 524288 × 4096 bytes gives 2048 MB total and
        // 262144 × 4096 gives 1024 MB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 524288, 262144, 262144);
        ReportBuilder.createReport(app, 0, 10, "ignored", STACK, "t");
        String log = logs();
        assertTrue(log.contains("A Java crash caught"));
        // The reason is STACK's first line followed by " \n", not the "ignored" message.
        assertTrue(log.contains("reason: java.lang.IllegalStateException: boom \n"));
        assertTrue(log.contains("Total Disk Space: 2048 MB ; Free Disk Space: 1024 MB"));
        assertTrue(log.matches("(?s).*CPU Usage: \\d+\\.\\d+ %.*Memory Usage: \\d+ MB.*Userinfo: player 1.*"));

        ShadowLog.clear();
        // The stored uuidInfo value is logged as UUIDinfo for NDK crashes.
        app.getSharedPreferences("TestinCrash", 0).edit().putString("uuidInfo", "u-1").commit();
        String ndk = "*** *** *** ***signal 11 (SIGSEGV)\n#00 pc 0001234 libgame.so\n#01 pc 0005678 libc.so";
        ReportBuilder.createReport(app, 1, 10, "ignored", ndk, "t");
        log = logs();
        assertTrue(log.contains("A NDK crash caught"));
        // The leading asterisks are dropped, and the first frame loses its "#00 pc" prefix.
        assertTrue(log.contains("reason: signal 11 (SIGSEGV)\n 0001234 libgame.so \n"));
        assertTrue(log.contains("UUIDinfo: u-1"));
    }

    private static String logs() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestinAgent")) {
            // All messages under the tag are joined with no separator, so the checks use
            // substrings and a DOTALL pattern.
            text.append(item.msg);
        }
        return text.toString();
    }

    @Test
    public void storeKeepsReportsUntilFull() throws Exception {
        // A cap of 3 cached reports, read from the TestinAgent preferences.
        app.getSharedPreferences("TestinAgent", 0).edit().putInt("maxCachedReports", 3).commit();
        ReportBean report = ReportBuilder.createReport(app, 0, 11, "m", STACK, "t");
        ReportBuilder.saveReport(app, report);
        assertEquals(1, new ReportStore(app).getReportCount());
        assertFalse(ReportBuilder.isCacheFull(app, report));
        // The same arguments give false and then true, so the first call changes what the second
        // one sees.
        assertTrue(ReportBuilder.isCacheFull(app, report));
    }

    @Test
    public void identityPayloadsCarryConfigAndDevice() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.5);
        location.setLatitude(39.5);
        location.setTime(System.currentTimeMillis());
        // The last known GPS fix supplies loc in both the app info and the device info.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        JSONObject appInfo = new JSONObject(ReportBuilder.buildAppInfo(app));
        assertEquals("channel", appInfo.getString("chid"));
        assertEquals(116.5, appInfo.getJSONObject("loc").getDouble("lot"), 0);
        assertEquals("key", new JSONObject(ReportBuilder.buildAccessInfo("ac")).getString("ak"));
        assertEquals("key", new JSONObject(new AppKeyPayload("code", 5L).toJson()).getString("ak"));

        JSONObject device = new JSONObject(DeviceInfo.getInstance(app).toJson());
        // The und value matches across the two payloads and is not empty.
        assertEquals(appInfo.getString("und"), device.getString("und"));
        assertFalse(device.getString("und").isEmpty());
        assertEquals("1.0", device.getString("av"));
        assertEquals(Build.BRAND + "/" + Build.MODEL, device.getString("mt"));
        assertEquals("com.k7k7.gouji", device.getString("pgn"));
        assertEquals("portrait", device.getString("ori"));
        assertEquals(39.5, device.getJSONObject("loc").getDouble("lat"), 0);

        JSONObject sys = ReportBuilder.buildSystemInfo(app);
        float cpu = Float.parseFloat(sys.getJSONArray("cpu").getString(0));
        // The CPU figure is a fraction between 0 and 1.
        assertTrue(cpu >= 0 && cpu <= 1);
        assertTrue(Long.parseLong(sys.getJSONArray("mem").getString(0)) > 0);
        for (String key : new String[] {"tsd", "asd", "tssd", "assd", "pow"}) {
            // These keys only have to parse as longs, and any failure throws.
            Long.parseLong(sys.getJSONArray(key).getString(0));
        }

        // With no AppConfig, each of these three payloads is the empty object.
        AgentConfig.appConfig = null;
        assertEquals("{}", ReportBuilder.buildAppInfo(app));
        assertEquals("{}", ReportBuilder.buildAccessInfo("ac"));
        assertEquals("{}", new AppKeyPayload("code", 5L).toJson());
    }

    @Test
    public void breadcrumbsKeepTheNewestHundredAtWallClockTime() throws Exception {
        Thread.sleep(20);
        // Breadcrumb times are compared as milliseconds × 1,000,000, the unit of tm here.
        long before = System.currentTimeMillis() * 1000000L;
        for (int i = 0; i < 105; i++) {
            // 105 records go in, and the last one has a null name.
            AgentConfig.bbsList.addRecord(i == 104 ? null : "b" + i);
        }
        long after = System.currentTimeMillis() * 1000000L;
        JSONArray list = AgentConfig.bbsList.toJson();
        assertEquals(100, list.length());
        // Only the newest 100 are kept, so b0 to b4 are dropped and the list starts at b5.
        assertEquals("b5", list.getJSONObject(0).getString("nm"));
        JSONObject last = list.getJSONObject(99);
        // A null name is written as the string "null".
        assertEquals("null", last.getString("nm"));
        long tm = last.getLong("tm");
        // Allows 2 ms (2,000,000 units) either side of the measured window.
        assertTrue(tm >= before - 2000000L && tm <= after + 2000000L);
        assertEquals(tm, last.getJSONArray("tacs").getJSONObject(0).getLong("tm"));
        // The tacs and iacs entries carry the breadcrumb's own tm.
        assertEquals(tm, last.getJSONArray("iacs").getJSONObject(0).getLong("tm"));
    }
}
