/*
 * Tests PlatformFunction's feedback and share calls. A package counts as installed once its
 * PackageInfo is added to the shadow package manager. Started intents are read from the activity's
 * shadow, and ShadowPlatformFunction.shareResults collects the boolean each share reports.
 * Feedback is checked by building FeedbackActivity from the intent that showFeedback started and
 * walking its view tree. The last test sends activity results by request code to the SSO handlers
 * held in the share service's config.
 */
package com.k7k7.jniutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.k7k7.Fixture;
import com.k7k7.gouji.R;
import com.k7k7.goujihd.AppActivity;
import com.umeng.fb.FeedbackActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackShareTest {
    private static final String TEXT = "Play with me";
    private AppActivity app;

    @Before
    public void start() {
        // shareResults is static, so it is cleared before each test.
        ShadowPlatformFunction.shareResults.clear();
        app = Fixture.startApp();
    }

    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The package name is set on both the PackageInfo and its ApplicationInfo.
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The first view of exactly this class in the screen's tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View screen(Intent opened) {
        return Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get().getWindow().getDecorView();
    }

    @Test
    public void feedbackKeepsWhatIsSentAndRefusesEmptyMessages() {
        PlatformFunction.showFeedback();
        Intent opened = nextStarted();
        assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
        View root = screen(opened);
        EditText input = find(root, EditText.class);
        Button send = find(root, Button.class);
        assertEquals("Send", send.getText().toString());

        // A whitespace-only message is refused. It does not clear the input and shows no text.
        input.setText("  ");
        send.performClick();
        input.setText("Cards freeze");
        send.performClick();
        // A message that was sent clears the input.
        assertEquals("", input.getText().toString());
        assertEquals("Cards freeze", find(root, TextView.class).getText().toString());
        // A new screen from the same intent still shows the message, so it is kept beyond the
        // first activity instance.
        assertEquals("Cards freeze", find(screen(opened), TextView.class).getText().toString());
    }

    @Test
    public void shareHandsTextTitleLinkAndImageToEachPlatformsApp() {
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        // The package each platform number 1 to 5 must target. Platforms 1 and 2 share one
        // package, and so do 3 and 4.
        String[] apps = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.mobileqq", "com.sina.weibo"};
        for (int platform = 1; platform <= 5; platform++) {
            PlatformFunction.share(platform, TEXT, "");
            Intent sent = nextStarted();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(apps[platform - 1], sent.getPackage());
            // Sina's text already ends with its link (the game appends it), so the link is not added twice
            assertEquals(platform == 5 ? TEXT + "http://localhost/umeng" : TEXT + " http://localhost/tencent",
                    sent.getStringExtra(Intent.EXTRA_TEXT));
            // the timeline shows only a title, so the game puts its text there
            assertEquals(platform == 2 ? TEXT : "Gouji", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            // The image is the default_share drawable, passed as an android.resource URI under the
            // app's package.
            assertEquals(Uri.parse("android.resource://com.k7k7.gouji/" + R.drawable.default_share),
                    sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
        // Each of the five shares reports true.
        assertEquals(Collections.nCopies(5, true), ShadowPlatformFunction.shareResults);
    }

    @Test
    public void shareFailsWithoutTheAppAndSharesNothingWithoutPlatformOrText() {
        install("com.tencent.mobileqq");
        // Only the platform 3 and 4 package is installed. Platform 1's package is missing, so this
        // share reports false.
        PlatformFunction.share(1, TEXT, "");
        PlatformFunction.share(0, TEXT, "");
        // Platform 0, empty text and null text start nothing and add no result, so shareResults
        // holds just the one false.
        PlatformFunction.share(3, "", "");
        PlatformFunction.share(3, null, "");
        assertNull(nextStarted());
        assertEquals(List.of(false), ShadowPlatformFunction.shareResults);
    }

    @Test
    public void shareImageHandsTheFileToTheAppButNotToQZone() {
        install("com.tencent.mobileqq");
        // The file is never written, so only its path is passed on.
        File shot = new File(app.getFilesDir(), "shot.png");
        PlatformFunction.shareImage(4, shot.getAbsolutePath());
        // Platform 4 starts nothing and adds no result for an image.
        assertNull(nextStarted());
        PlatformFunction.shareImage(3, shot.getAbsolutePath());
        Intent sent = nextStarted();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.fromFile(shot), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(List.of(true), ShadowPlatformFunction.shareResults);
    }

    @Test
    public void activityResultReachesOnlyTheHandlerOfItsRequestCode() {
        SocializeConfig config = UMServiceFactory.getUMSocialService("com.umeng.share").getConfig();
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA};
        UMSsoHandler[] handlers = new UMSsoHandler[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            handlers[i] = config.getSsoHandler(platforms[i]);
        }
        Intent data = new Intent();
        PlatformFunction.onActivityResult(1, Activity.RESULT_OK, data);
        // After the i-th handler's own code is sent, handlers 0 to i hold data and the rest hold
        // null. At i = 2, handlers 0, 1 and 2 hold data and handlers 3 and 4 hold null.
        for (int i = 0; i < handlers.length; i++) {
            PlatformFunction.onActivityResult(handlers[i].getRequestCode(), Activity.RESULT_OK, data);
            for (int j = 0; j < handlers.length; j++) {
                assertEquals(j <= i ? data : null, handlers[j].receivedData);
            }
        }
    }
}
