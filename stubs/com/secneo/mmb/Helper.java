/*
 * Stand-in for the app protector's loader that the application installs in attachBaseContext; it
 * loads nothing and only records that it was installed.
 */
package com.secneo.mmb;

import android.content.Context;

public class Helper {
    public static Context installedIn;

    public static void install(Context context) {
        installedIn = context;
    }
}
