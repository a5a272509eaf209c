/*
 * Compares the running SDK level with fixed thresholds: isUpper7 holds from API 8, isUnder13 below
 * API 13, and is11andOver from API 11.
 */
package net.zalreria.takenoko.util;

import android.os.Build;

public class AndroidAPILevel {
    public static boolean isUpper7() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1;
    }

    public static boolean isUnder13() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2/*3.2*/;
    }

    public static boolean is11andOver() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
