/*
 * Stand-in for the carrier's billing SDK (billing is not rebuilt): initSDK keeps the context and
 * the listener; no payment is ever reported, so the game stays unpaid.
 */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {
    private static final Utils instance = new Utils();
    public Context context;
    public UnipayPayResultListener listener;

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int result, int type, String error);
    }

    public static Utils getInstances() {
        return instance;
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
