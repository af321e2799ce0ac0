/*
 * Stand-in for the cocos2d-x engine's activity (the engine itself is not rebuilt): a plain Activity
 * whose runOnGLThread runs the runnable in place, as there is no GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
