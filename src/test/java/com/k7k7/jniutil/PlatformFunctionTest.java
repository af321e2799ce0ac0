/*
 * Tests PlatformFunction's device calls against an AppActivity built through setup. The calls
 * cover battery level from ACTION_BATTERY_CHANGED broadcasts, opening a URL, launching or
 * downloading another app, the clipboard, and receiver removal on destroy. Calls whose effect
 * appears only on the main thread are followed by idleMainLooper before the check. The controller
 * is kept so the last test can destroy the activity.
 */
package com.k7k7.jniutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.k7k7.Fixture;
import com.k7k7.goujihd.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformFunctionTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    private Intent battery(int level, int scale) {
        // These are the standard battery extras that the receiver reads.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale);
    }

    @Test
    public void batteryLevelFollowsTheBroadcastAndIgnoresUnknownValues() {
        activity.sendBroadcast(battery(30, 60));
        ShadowLooper.idleMainLooper();
        // 30 / 60 gives 0.5.
        assertEquals(0.5f, PlatformFunction.getBatteryLevel(), 0f);
        // A level of -1 or a scale of 0 leaves the value at 0.5. A zero scale would give no usable
        // ratio.
        activity.sendBroadcast(battery(-1, 60));
        activity.sendBroadcast(battery(30, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0.5f, PlatformFunction.getBatteryLevel(), 0f);
    }

    @Test
    public void openURLStartsAViewIntent() {
        PlatformFunction.openURL("http://127.0.0.1/page");
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/page"), intent.getData());
    }

    @Test
    public void installedAppsAreLaunchedAndMissingOnesDownloaded() {
        ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The launcher filter lets a launch intent for com.other.game resolve, so
        // canOpenApplication returns true only for it.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        assertTrue(PlatformFunction.canOpenApplication("com.other.game"));
        assertFalse(PlatformFunction.canOpenApplication("com.missing.game"));

        ShadowActivity shadow = shadowOf(activity);
        PlatformFunction.openApplication("com.missing.game", "http://127.0.0.1/game.apk");
        ShadowLooper.idleMainLooper();
        // A missing app gets its download URL opened as the intent data.
        assertEquals(Uri.parse("http://127.0.0.1/game.apk"), shadow.getNextStartedActivity().getData());
        PlatformFunction.openApplication("com.other.game", "http://127.0.0.1/game.apk");
        ShadowLooper.idleMainLooper();
        // An installed app is started by its launcher component, and the calling activity
        // finishes.
        assertEquals(game, shadow.getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyTextFillsTheClipboard() {
        PlatformFunction.copyText("room 42");
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void destroyUnregistersTheBatteryReceiver() {
        // After destroy, the application has no receiver for the battery intent.
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(battery(30, 60)).isEmpty());
    }
}
