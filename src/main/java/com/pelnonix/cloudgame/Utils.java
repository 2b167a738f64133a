/*
 * Reads the device serial, using Build.getSerial() on Android 8 and later and the static
 * Build.SERIAL field on older versions.
 */
package com.pelnonix.cloudgame;

import android.annotation.SuppressLint;
import android.os.Build;

public class Utils {
    /**
     * The device serial; Build.getSerial() from Android 8 needs READ_PHONE_STATE.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String serialNo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                // Without the permission the call throws SecurityException, and the caller gets
                // Build.UNKNOWN instead of an exception.
                return Build.UNKNOWN;
            }
        }
        return Build.SERIAL;
    }
}
