/*
 * Package helpers that check whether a package is installed, read its versionName, and compare
 * dotted version strings number by number.
 */
package com.pelnonix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
    public static boolean IsAppInstalled(Context context, String pkgName) {
        try {
            // Flags 0 asks for no extra package data; a missing package throws
            // NameNotFoundException, which becomes false below.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context context, String pkgName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
    }

    /** Compares dotted versions number by number, a missing part counting 0: above 0 when a is newer. */
    public static int compareAppVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A part that is not a whole number, such as 2-beta, makes parseInt throw
            // NumberFormatException; trim lets spaces around a part through.
            int na = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int nb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (na != nb) {
                // Example: 1.1.9 against 1.2.0 is equal at 1, then 1 against 2 returns a negative
                // value; 1.2 against 1.2.0 runs out of differences and returns 0.
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }
}
