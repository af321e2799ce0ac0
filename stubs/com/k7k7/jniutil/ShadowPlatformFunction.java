/*
 * Stand-in for the game's native side of PlatformFunction (a Robolectric shadow, registered in
 * robolectric.properties): the getters answer plain values and onShareFinish keeps what it got.
 */
package com.k7k7.jniutil;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlatformFunction.class)
public class ShadowPlatformFunction {
    public static final List<Boolean> shareResults = new ArrayList<Boolean>();

    @Implementation
    public static String getTencentShareLink() {
        return "http://localhost/tencent";
    }

    @Implementation
    public static String getUmengShareLink() {
        return "http://localhost/umeng";
    }

    @Implementation
    public static void onShareFinish(boolean successed) {
        shareResults.add(successed);
    }

    @Implementation
    public static String getWXAppId() {
        return "wx-app-id";
    }

    @Implementation
    public static String getWXAppSecret() {
        return "wx-app-secret";
    }

    @Implementation
    public static String getQQZoneAppId() {
        return "qq-app-id";
    }

    @Implementation
    public static String getQQZoneAppKey() {
        return "qq-app-key";
    }
}
