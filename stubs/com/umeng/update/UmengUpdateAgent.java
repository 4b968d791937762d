// Stand-in for the Umeng update SDK (com.umeng.update). It asks an update server, given by the
// Java system property "umeng.update.url" (an http://... or file:... URL), whether a newer
// version of the app exists, and reports the answer on the main thread to the listener set at
// that time.
//
// The server's answer is java.util.Properties text in UTF-8 (read with Properties.load(Reader),
// so "\n" in a value is a line break and non-ASCII text may be written as is), for example:
//
//     versionCode=12
//     versionName=2.1.0
//     notes=识别更准确\n修复了一些问题
//
// versionCode is the newest version's android:versionCode; it is compared with the installed
// one. versionName and notes are shown in the update dialog.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UmengUpdateAgent {
    private static final int TIMEOUT_MS = 5000;

    private static UmengUpdateListener listener;
    private static boolean autoPopup = true;
    /**
     * This stub checks on any network by default; the Umeng SDK checks only on Wi-Fi unless
     * setUpdateOnlyWifi(false) is called.
     */
    private static boolean onlyWifi = false;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static void setUpdateOnlyWifi(boolean wifiOnly) {
        onlyWifi = wifiOnly;
    }

    /**
     * Starts a check and returns at once. The network state is checked in a main-thread message
     * posted here, so settings made right after this call on the main thread apply to it; the
     * server is then asked on a background thread, and the result is posted back to the main
     * thread.
     */
    public static void update(final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected()
                    || (onlyWifi && network.getType() != ConnectivityManager.TYPE_WIFI)) {
                deliver(context, 2, null);
                return;
            }
            final int installed = installedVersionCode(context);
            new Thread(() -> {
                int status;
                UpdateResponse response = null;
                try {
                    Properties answer = fetchAnswer();
                    int newest = Integer.parseInt(answer.getProperty("versionCode", "").trim());
                    if (newest > installed) {
                        response = new UpdateResponse();
                        response.versionCode = newest;
                        response.versionName = answer.getProperty("versionName", "");
                        response.notes = answer.getProperty("notes", "");
                        status = 0;
                    } else {
                        status = 1;
                    }
                } catch (IOException e) {
                    status = 3;
                } catch (NumberFormatException e) {
                    // No usable versionCode in the answer: nothing newer is named.
                    status = 1;
                }
                final int result = status;
                final UpdateResponse info = response;
                main.post(() -> deliver(context, result, info));
            }, "UmengUpdateAgent").start();
        });
    }

    /**
     * This dialog has only a title, the notes and a dismiss button; the Umeng SDK's update dialog
     * also offers to download and install the new version.
     */
    public static void showUpdateDialog(Context context, UpdateResponse info) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + info.versionName)
                .setMessage(info.notes)
                .setNegativeButton("以后再说", null)
                .show();
    }

    private static void deliver(Context context, int status, UpdateResponse info) {
        if (status == 0 && autoPopup) {
            showUpdateDialog(context, info);
        }
        UmengUpdateListener current = listener;
        if (current != null) {
            current.onUpdateReturned(status, info);
        }
    }

    private static int installedVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static Properties fetchAnswer() throws IOException {
        String address = System.getProperty("umeng.update.url");
        if (address == null) {
            throw new IOException("umeng.update.url is not set");
        }
        URLConnection connection = new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP status " + code);
                }
            }
            Properties answer = new Properties();
            try (Reader in = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                answer.load(in);
            }
            return answer;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
