/*
 * Reads one system property by reflection on a class the public SDK hides, so nothing links to it
 * at compile time; any failure is logged and read as an empty string.
 */
package com.mibedex.AppStore;

import android.util.Log;

public class SystemPropertiesHelper {
    private static final String REMIXOS_VERSION = "ro.remixos.version";

    /** The OS version, read from Android's hidden android.os.SystemProperties; empty when unset. */
    public static String getRemixOSVersion() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // The method is static, so invoke takes a null receiver.
            return (String) systemProperties.getMethod("get", String.class, String.class)
              .invoke(null, REMIXOS_VERSION, "");
        } catch (Exception e) {
            Log.e("AppStore", "cannot read system property " + REMIXOS_VERSION, e);
            return "";
        }
    }
}
