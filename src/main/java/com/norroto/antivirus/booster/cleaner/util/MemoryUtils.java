/*
 * Reads the device's RAM figures from the activity manager. Each call to total or available asks
 * memoryInfo for a fresh snapshot, so two calls may see different moments.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.app.ActivityManager;
import android.content.Context;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;

/**
 * The device's RAM, in bytes.
 */
public class MemoryUtils {

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    public static long total() {
        return memoryInfo().totalMem;
    }

    public static long available() {
        return memoryInfo().availMem;
    }
}
