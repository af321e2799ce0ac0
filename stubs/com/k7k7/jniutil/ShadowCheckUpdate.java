/*
 * Stand-in for the game's native side of CheckUpdate (a Robolectric shadow, registered in
 * robolectric.properties): each callback keeps what it received, one line a call.
 */
package com.k7k7.jniutil;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CheckUpdate.class)
public class ShadowCheckUpdate {
    public static final List<String> calls = new ArrayList<String>();

    @Implementation
    protected static void onSilentUpdate(String sLog, String sVersion, boolean bDownLoad) {
        calls.add("onSilentUpdate " + sLog + " " + sVersion + " " + bDownLoad);
    }

    @Implementation
    protected static void onCheckUpdate(String sLog, boolean bUpdate, String sVersion, boolean bSuccessed) {
        calls.add("onCheckUpdate " + sLog + " " + bUpdate + " " + sVersion + " " + bSuccessed);
    }

    @Implementation
    protected static void showUpdateProgress(int nProgress) {
        calls.add("showUpdateProgress " + nProgress);
    }

    @Implementation
    protected static void onDownLoadStatus(int status) {
        calls.add("onDownLoadStatus " + status);
    }
}
