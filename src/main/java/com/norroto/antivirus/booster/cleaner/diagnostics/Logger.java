/*
 * Thin wrappers over android.util.Log that drop every message when the enabled flag is off; debug
 * and info only forward to d and i.
 */
package com.norroto.antivirus.booster.cleaner.diagnostics;

import android.util.Log;

public class Logger {

    /**
     * Nothing in this class changes it, so logging stays on.
     */
    private static boolean enabled = true;

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Logs at debug level under the tag "error". Stack index 2 labels the method that called
     * error, not error itself.
     */
    public static void error(Exception e) {
        if (enabled) {
            d("error", CallerInfo.getFileLineMethod(2) + e.getMessage());
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }
}
