/*
 * Static helpers that read device and process facts for the agent: identity, app version,
 * orientation, network state, top activity, app log, CPU and memory use, battery and storage. Each
 * call reads the system afresh and keeps no state, apart from the fallback device id saved in the
 * agent's preferences. Two helpers take the app context from the agent config instead of a
 * parameter. Many catch failures and return a fixed fallback instead of throwing.
 */
package com.testin.agent.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AgentLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * What the agent reads from the device. Numbers come back as strings that parse as numbers, "0"
 * when unknown.
 */
public class DeviceUtils {
    /**
     * Name of the agent's preferences file; changing it loses a saved device id and makes a new
     * one.
     */
    private static final String PREFS = "TestinAgent";

    /** ANDROID_ID, or a UUID made once and kept in the agent's preferences when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored id.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        // The UUID is made only when none is stored, so later calls return the same id; apply()
        // writes it in the background.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null; then, as when the package is not found, "NA" is returned.
            return name == null ? "NA" : name;
        } catch (PackageManager.NameNotFoundException ex) {
            return "NA";
        }
    }

    public static String getOrientation(Context context) {
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            // Any other orientation value gives "undefined".
            default:
                return "undefined";
        }
    }

    /** Whether the device has Wi-Fi, which the Wi-Fi-only reporting rests on. */
    public static boolean hasFeature() {
        // Reads the context from the agent config, so this is false until that is set.
        Context context = AgentConfig.appContext;
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /** The file's whole text, or null when it cannot be read. */
    public static String readFile(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8; any exception, such as a missing file, gives null.
            return out.toString("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isWifiConnected() {
        Context context = AgentConfig.appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for a connected active network of Wi-Fi type; a missing service or no active
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The class name of the activity on top of the app's task, "NA" when none is known. */
    public static String getCurrentActivity(Context context) {
        // An Activity context is itself the answer, without asking the system.
        if (context instanceof Activity) {
            return context.getClass().getName();
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first task is asked for; any failure is logged and falls through to "NA".
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                return tasks.get(0).topActivity.getClassName();
            }
        } catch (Exception ex) {
            AgentLogger.logException(ex);
        }
        return "NA";
    }

    /** The last lines of the app's own log (an app reads only its own), "" when logcat cannot be run. */
    public static String getAppLog(Context context) {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps and exits instead of following, so the read loop ends; -t 500 keeps the
            // last 500 lines, in time format.
            java.lang.Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time", "-t", "500"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (Exception ex) {
            return "";
        }
        return log.toString();
    }

    /** The share of CPU time the device spent busy over 100 ms, from /proc/stat, as a fraction. */
    public static String getCpuUsage() {
        try {
            long[] first = readCpuTimes();
            Thread.sleep(100);
            long[] second = readCpuTimes();
            // Both counters are cumulative, so differences give this interval: total 1000 to 1400
            // and idle 800 to 1100 gives (400 - 300) / 400 = 0.25.
            long total = second[0] - first[0];
            long idle = second[1] - first[1];
            // A zero total, with no tick in between, gives "0" instead of dividing by zero.
            return total > 0 ? String.valueOf((float) (total - idle) / total) : "0";
        } catch (Exception ex) {
            return "0";
        }
    }

    // {all jiffies, idle and iowait jiffies} from the "cpu" line of /proc/stat
    private static long[] readCpuTimes() throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line is the summed "cpu" line; field 0 is its label, so the sum starts at
            // 1, and fields 4 and 5 are idle and iowait.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            return new long[] {total, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
        }
    }

    /** This process's resident memory in bytes, from VmRSS in /proc/self/status. */
    public static String getMemoryUsage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    // Every non-digit is stripped, leaving the kB count, times 1024: "VmRSS:
                    // 2048 kB" gives 2097152.
                    return String.valueOf(Long.parseLong(line.replaceAll("\\D", "")) * 1024);
                }
            }
        } catch (Exception ex) {
            AgentLogger.logException(ex);
        }
        return "0";
    }

    /** The battery level in percent, from the sticky battery broadcast. */
    public static String getBatteryLevel(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "0";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent: level 45 of scale 50 gives 90; missing extras (-1) or a zero scale give
        // "0".
        return level < 0 || scale <= 0 ? "0" : String.valueOf(level * 100 / scale);
    }

    public static String getTotalSdSpace() {
        // SD figures read the external storage directory, disk figures the data directory.
        return space(Environment.getExternalStorageDirectory(), true);
    }

    public static String getAvailableSdSpace() {
        return space(Environment.getExternalStorageDirectory(), false);
    }

    public static String getTotalDiskSpace() {
        return space(Environment.getDataDirectory(), true);
    }

    public static String getAvailableDiskSpace() {
        return space(Environment.getDataDirectory(), false);
    }

    /**
     * total picks the volume's total bytes, otherwise the bytes available to apps; any failure
     * gives "0".
     */
    private static String space(File dir, boolean total) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return String.valueOf(total ? stat.getTotalBytes() : stat.getAvailableBytes());
        } catch (Exception ex) {
            return "0";
        }
    }
}
