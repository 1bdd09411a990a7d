/*
 * Handles the app's own alarm broadcast and dispatches on the integer "alarm_type" extra to one of
 * five jobs. Boost, battery and CPU alarms post a notification only when the matching Prefs
 * timestamp is not today. Notification and upload work goes through TaskScheduler with a delay of
 * 0 rather than running inside onReceive. Type 128 calls ActiveNotificationScheduler directly, and
 * unknown types are logged as errors.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.ActiveNotificationScheduler;
import com.norroto.antivirus.booster.cleaner.manager.NotificationHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.UploadScanResultManager;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this custom action is handled; any other action returns without doing anything.
        if (intent.getAction().equals("com.norroto.antivirus.booster.cleaner.action.alarm")) {
            // A missing extra gives 0, which matches no case and lands in the default branch as a
            // logged error.
            int alarmType = intent.getIntExtra("alarm_type", 0);
            // The types are distinct powers of two (16, 32, 64, 128, 256) compared as exact
            // values, so a combined value such as 48 matches no case.
            switch (alarmType) {
                case 16:
                    // receive alarm of booster
                    if (!DateUtil.isToday(Prefs.getLong("last_boost_time", 0))) {
                        // The date check runs at once with the Prefs value read on receipt; only
                        // the posting is deferred through TaskScheduler.
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendBoostNotification();
                            }
                        });
                    }
                    break;
                case 32:
                    // receive alarm of battery
                    if (!DateUtil.isToday(Prefs.getLong("last_battery_save", 0))) {
                        // The gate reads "last_battery_save", which this receiver only reads and
                        // never writes.
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendOneTapSaveBattery();
                            }
                        });
                    }
                    break;
                case 64:
                    // receive alarm of cpu too much
                    if (!DateUtil.isToday(Prefs.getLong("last_cpu_much_usage_time", 0))) {
                        // The gate reads "last_cpu_much_usage_time"; when no time is stored, the
                        // default 0 is what gets checked.
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().responseHighCpuAlarm();
                            }
                        });
                    }
                    break;
                case 128:
                    // Unlike the other cases, this runs directly in onReceive with no date gate.
                    ActiveNotificationScheduler.getInstance().doSecondPassiveActiveJob();
                    break;
                case 256:
                    // There is no once-a-day gate here, so every type-256 alarm schedules an
                    // upload.
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            UploadScanResultManager.initAndUpLoad();
                        }
                    });
                    break;
                default:
                    // Wrapping the message in a new Exception gives the log a stack trace; nothing
                    // else happens for unknown types.
                    Logger.error(new Exception("unrecognized alarm type:" + alarmType));
            }
        }
    }

}
