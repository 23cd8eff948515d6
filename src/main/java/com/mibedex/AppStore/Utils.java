/*
 * Stateless static helpers: a connectivity check, launching the system package installer on an
 * APK, and a boot-time comparison that tells whether the device restarted since a saved timestamp.
 */
package com.mibedex.AppStore;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;

public class Utils {
    // Boot timestamps taken in one boot differ by the time between the two clock readings
    private static final long BOOT_TIME_TOLERANCE = 1000;

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both read as offline.
        NetworkInfo info = conManager == null ? null : conManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void installApp(Context context, String filename) {
        Uri uri = Uri.parse(filename);
        // A plain path has no scheme and is wrapped as a file URI; a string that has a scheme is
        // used as given.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(filename));
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    public static boolean fileExists(String filename) {
        return filename != null && new File(filename).exists();
    }

    public static long getSystemBootTimestamp() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Example: a saved 1,000,000 against a fresh 1,000,400 differs by 400 ms, under the 1000 ms
     * tolerance, so it counts as the same boot.
     */
    public static boolean isBootTimeSame(long systemBootTimestamp) {
        return Math.abs(getSystemBootTimestamp() - systemBootTimestamp) < BOOT_TIME_TOLERANCE;
    }
}
