/*
 * Stand-in for the cocos2d-x engine's helper: terminateProcess only logs, so that a run under
 * Robolectric goes on after the game hands over to another app.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    public static void terminateProcess() {
        Log.i("Cocos2dxHelper", "terminateProcess");
    }
}
