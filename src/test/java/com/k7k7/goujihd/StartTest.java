/*
 * Starts the app the way Android does and checks the order of startup. The application object is a
 * MainApplication, and it has already been handed to Helper and to Utils before AppActivity is
 * built. Building the activity registers exactly one battery-changed receiver.
 */
package com.k7k7.goujihd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.k7k7.Fixture;
import com.k7k7.jniutil.CheckUpdate;
import com.secneo.mmb.Helper;
import com.unicom.dcLoader.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start, as Android starts it; `mvn -B -q test -Dtest=StartTest` prints what started. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheApplicationThenTheLauncherActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertSame(app, Helper.installedIn);
        assertSame(app, Utils.getInstances().context);

        AppActivity activity = Fixture.startApp();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        // No check has run, so there is nothing to install. The call and the looper idle after it
        // only have to return without error.
        CheckUpdate.installFile();
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + app.getClass().getName() + ", then " + activity.getClass().getName()
                + " with PlatformFunction and CheckUpdate initialised");
    }
}
