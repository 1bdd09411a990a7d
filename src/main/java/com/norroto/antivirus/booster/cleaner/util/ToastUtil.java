/*
 * Shows toasts with the application context, running directly on the main thread and otherwise
 * posting the work to the UI thread.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;

public class ToastUtil {

    public static void showToast(final int id, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), ResourceUtil.getString(id), duration).show();
        } else {
            // Off the main thread, both the string lookup and the toast run later on the UI
            // thread, so this method returns before the toast is shown.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), ResourceUtil.getString(id), duration).show();
                }
            });
        }
    }

    /**
     * Same thread handling as the resource-id version, but with a ready-made message.
     */
    public static void showToast(final String msg, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), msg, duration).show();
        } else {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), msg, duration).show();
                }
            });
        }
    }
}
