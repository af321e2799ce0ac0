/*
 * Stands in for the update service's UmengUpdateAgent (com.umeng.update): a small working replacement.
 * The update feed is a JSON object {"version": "2.0", "log": "what is new", "path": "<package URL>"} read
 * from the URL in the system property update.feed.url (default http://127.0.0.1:8080/update.json; file:
 * URLs work too). Its version is compared with the app's versionName; packages are downloaded into
 * filesDir/update. Network work runs on a background thread, listeners are called on the main thread.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class UmengUpdateAgent {
    public static final String FEED_PROPERTY = "update.feed.url";
    private static final String DEFAULT_FEED = "http://127.0.0.1:8080/update.json";
    private static final int TIMEOUT_MS = 5000;
    private static final String TAG = "UmengUpdateAgent";

    private static boolean autoPopup = true;
    private static UmengUpdateListener updateListener;
    private static UmengDownloadListener downloadListener;

    public static void setDefault() {
        autoPopup = true;
        updateListener = null;
        downloadListener = null;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    /** Reads the feed and tells the update listener. */
    public static void forceUpdate(Context context) {
        check(context, false);
    }

    /** Reads the feed, tells the update listener and downloads a newer package not yet downloaded. */
    public static void silentUpdate(Context context) {
        check(context, true);
    }

    /** The response's package once fully downloaded, else null. */
    public static File downloadedFile(Context context, UpdateResponse response) {
        File file = packageFile(context, response);
        return file.isFile() ? file : null;
    }

    public static void startDownload(final Context context, final UpdateResponse response) {
        final UmengDownloadListener listener = downloadListener;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> download(context, response, listener, main), "update-download").start();
    }

    public static void startInstall(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void check(final Context context, final boolean silent) {
        final UmengUpdateListener listener = updateListener;
        final UmengDownloadListener downloads = downloadListener;
        final boolean popup = autoPopup;
        final Handler main = new Handler(Looper.getMainLooper());
        final String own;
        try {
            own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        new Thread(() -> {
            UpdateResponse response = null;
            int status;
            try {
                response = readFeed();
                status = compareVersions(response.version, own) > 0 ? 0 : 1;
            } catch (Exception e) {
                Log.w(TAG, "update feed not read", e);
                // Any failure gives 3, including an unreadable feed or a version that is not
                // numeric. That is the library's timeout status. This stub makes no network-type
                // check, so the library's status 2 for not being on Wi-Fi never comes from here.
                status = 3;
            }
            final int result = status;
            final UpdateResponse offered = status == 0 ? response : null;
            main.post(() -> {
                if (listener != null) listener.onUpdateReturned(result, offered);
            });
            if (offered == null) return;
            File file = downloadedFile(context, offered);
            if (file == null && silent) file = download(context, offered, downloads, main);
            final File ready = file;
            if (ready != null && popup) main.post(() -> offerInstall(context, offered, ready));
        }, "update-check").start();
    }

    private static UpdateResponse readFeed() throws Exception {
        try (InputStream in = open(System.getProperty(FEED_PROPERTY, DEFAULT_FEED)).getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            JSONObject feed = new JSONObject(body.toString("UTF-8"));
            return new UpdateResponse(feed.getString("version"), feed.optString("log"), feed.getString("path"));
        }
    }

    /** Compares dotted numeric versions: above 0 when a is newer than b. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
                    i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static File download(Context context, UpdateResponse response, final UmengDownloadListener listener,
            Handler main) {
        if (listener != null) main.post(listener::OnDownloadStart);
        final File file = packageFile(context, response);
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            URLConnection conn = open(response.path);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                long length = conn.getContentLengthLong(), done = 0;
                int shown = -1;
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    final int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent > shown && listener != null) main.post(() -> listener.OnDownloadUpdate(percent));
                    shown = Math.max(shown, percent);
                }
                if (length > 0 && done != length) throw new IOException("package cut short at " + done);
            }
            if (!part.renameTo(file)) throw new IOException("cannot keep " + file);
        } catch (IOException e) {
            Log.w(TAG, "package not downloaded", e);
            part.delete();
            if (listener != null) main.post(() -> listener.OnDownloadEnd(0, null));
            return null;
        }
        if (listener != null) main.post(() -> listener.OnDownloadEnd(1, file.getPath()));
        return file;
    }

    private static URLConnection open(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static File packageFile(Context context, UpdateResponse response) {
        return new File(new File(context.getFilesDir(), "update"), "update-" + response.version + ".apk");
    }

    private static void offerInstall(final Context context, UpdateResponse response, final File file) {
        new AlertDialog.Builder(context)
                .setTitle("新版本 " + response.version)
                .setMessage(response.updateLog)
                .setPositiveButton("安装", (dialog, which) -> startInstall(context, file))
                .setNegativeButton("以后再说", null)
                .show();
    }
}
