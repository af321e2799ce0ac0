/*
 * Runs CheckUpdate against two loopback servers. pkg serves a fixed 100,000-byte package. feed
 * serves the update JSON, and its URL goes into the FEED_PROPERTY system property. Each test
 * starts a check or an update, then waits with Fixture.settle so background threads and the main
 * looper can finish. It then compares ShadowCheckUpdate.calls, which holds one string per callback
 * in call order, and the activities that were started. A feed version of 1.0 yields no update and
 * 2.0 yields one.
 */
package com.k7k7.jniutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.k7k7.Fixture;
import com.k7k7.goujihd.AppActivity;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    private final byte[] apk = new byte[100_000];
    private AppActivity activity;
    private Fixture.Server pkg, feed;

    @Before
    public void setUp() throws Exception {
        // A non-zero fill, so the byte comparisons below check the content the server sent.
        Arrays.fill(apk, (byte) 7);
        // calls is static and outlives each test, so it is cleared before the activity starts and
        // records new callbacks.
        ShadowCheckUpdate.calls.clear();
        activity = Fixture.startApp();
        pkg = new Fixture.Server("/game.apk", "application/octet-stream", apk);
    }

    @After
    public void tearDown() {
        pkg.http.stop(0);
        // JUnit builds a new instance for each test, so feed is null when a test never called
        // feed().
        if (feed != null) feed.http.stop(0);
    }

    /**
     * Each call starts a new server and repoints the system property to it. A test that calls it
     * twice stops the first server itself.
     */
    private void feed(String version, String path) throws Exception {
        String json = "{\"version\":\"" + version + "\",\"log\":\"fixes\",\"path\":\"" + pkg.url(path) + "\"}";
        feed = new Fixture.Server("/update.json", "application/json", json.getBytes("UTF-8"));
        System.setProperty(UmengUpdateAgent.FEED_PROPERTY, feed.url("/update.json"));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void manualCheckReportsNewerVersion() throws Exception {
        feed("2.0", "/game.apk");
        CheckUpdate.doManualCheckUpdate();
        Fixture.settle(1000);
        // The recorded arguments are the log, true, version 2.0 and true.
        assertEquals(Arrays.asList("onCheckUpdate fixes true 2.0 true"), ShadowCheckUpdate.calls);
    }

    @Test
    public void manualCheckWithOwnVersionOrUnreachableFeed() throws Exception {
        feed("1.0", "/game.apk");
        CheckUpdate.doManualCheckUpdate();
        Fixture.settle(1000);
        int closed;
        // Binding and then closing a socket yields a port with no listener, so the second check's
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty(UmengUpdateAgent.FEED_PROPERTY, "http://127.0.0.1:" + closed + "/update.json");
        CheckUpdate.doManualCheckUpdate();
        Fixture.settle(1000);
        // Own version: empty log and version, with false in the second slot and true at the end.
        // Unreachable feed: the same, except false at the end.
        assertEquals(Arrays.asList("onCheckUpdate  false  true", "onCheckUpdate  false  false"),
                ShadowCheckUpdate.calls);
        // The latest toast is the timeout message from the failed second check.
        assertEquals("更新超时，请稍后再试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualUpdateDownloadsThenInstallsAndInstallFileFollows() throws Exception {
        feed("2.0", "/game.apk");
        CheckUpdate.doManualCheckUpdate();
        Fixture.settle(1000);
        CheckUpdate.installFile();
        // installFile before any download starts nothing.
        assertNull(nextStarted());
        CheckUpdate.doManualUpdate();
        Fixture.settle(1000);
        assertTrue(ShadowCheckUpdate.calls.contains("showUpdateProgress 100"));
        // Progress reaches 100, and status 2 is the last callback once the download is complete.
        assertEquals("onDownLoadStatus 2", ShadowCheckUpdate.calls.get(ShadowCheckUpdate.calls.size() - 1));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The installed file holds exactly the bytes the pkg server sent.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // No settle follows here, so the install intent for the same file URI has to start at
        // once.
        CheckUpdate.doManualUpdate();
        assertEquals(install.getData(), nextStarted().getData());
        CheckUpdate.installFile();
        assertEquals(install.getData(), nextStarted().getData());
    }

    @Test
    public void failedDownloadReportsFailure() throws Exception {
        // The pkg server's only context is /game.apk, so this path gets no package.
        feed("2.0", "/missing.apk");
        CheckUpdate.doManualCheckUpdate();
        Fixture.settle(1000);
        CheckUpdate.doManualUpdate();
        Fixture.settle(1000);
        // Status 3 is the last callback, a failure toast follows, and no install starts.
        assertEquals("onDownLoadStatus 3", ShadowCheckUpdate.calls.get(ShadowCheckUpdate.calls.size() - 1));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void autoCheckDownloadsSilentlyThenReportsDownloaded() throws Exception {
        feed("2.0", "/game.apk");
        CheckUpdate.doAutoCheckUpdate();
        Fixture.settle(1000);
        // One settle lets the check finish and the second gives the silent download time to
        // complete.
        Fixture.settle(1000);
        // The final false turns to true on the second auto check below, once the package is in the
        // files directory.
        assertEquals(Arrays.asList("onSilentUpdate fixes 2.0 false"), ShadowCheckUpdate.calls);
        // The test does not fix the saved file's name, so the whole files tree is searched for a
        // file with the served bytes.
        try (Stream<Path> files = Files.walk(activity.getFilesDir().toPath())) {
            assertTrue(files.filter(Files::isRegularFile).anyMatch(p -> {
                try {
                    return Arrays.equals(apk, Files.readAllBytes(p));
                } catch (Exception e) {
                    return false;
                }
            }));
        }
        ShadowCheckUpdate.calls.clear();
        CheckUpdate.doAutoCheckUpdate();
        Fixture.settle(1000);
        assertEquals(Arrays.asList("onSilentUpdate fixes 2.0 true"), ShadowCheckUpdate.calls);
    }

    @Test
    public void autoCheckWithoutUpdateLeavesALaterManualCheckAlone() throws Exception {
        feed("1.0", "/game.apk");
        CheckUpdate.doAutoCheckUpdate();
        Fixture.settle(1000);
        // The first feed's server is stopped before feed() replaces it.
        feed.http.stop(0);
        feed("2.0", "/game.apk");
        CheckUpdate.doManualCheckUpdate();
        Fixture.settle(1000);
        // Only the manual check's line appears, so the auto check with no update recorded no
        // callback.
        assertEquals(Arrays.asList("onCheckUpdate fixes true 2.0 true"), ShadowCheckUpdate.calls);
    }
}
