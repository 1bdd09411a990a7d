package com.norroto.antivirus.booster.cleaner.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

public class SystemUtils {

    /**
     * Memory (total PSS) used by the process, in bytes; 0 when the process is gone or unreadable.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
            if (infos != null && infos.length > 0 && infos[0] != null) {
                return infos[0].getTotalPss() * 1024L;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * Collapses the notification shade, e.g. after an action button in the toolbar notification.
     */
    public static void dismissSystemBar() {
        try {
            ApplicationEx.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Shows the home screen.
     */
    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationEx.getInstance().startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
