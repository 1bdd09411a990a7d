/*
 * Decides when the app raises its own notifications. The singleton listens on the EventBus for
 * routine checks, new installs, junk scan results, battery states and heavy network use. It turns
 * each into a notification or a follow-up job, limited by daily or interval timestamps kept in
 * Prefs. Once per day, a routine check picks a base time stored under passive_base_time and
 * schedules one-shot boost, battery and CPU alarms a few hours after it. All alarms broadcast the
 * same action and are told apart by the alarm_type extra, which is also their PendingIntent
 * request code.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.diagnostics.RetentionReporter;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryState;
import com.norroto.antivirus.booster.cleaner.model.event.HeavyNetworkUseEvent;
import com.norroto.antivirus.booster.cleaner.model.event.PackageAddedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RoutineCheckEvent;
import com.norroto.antivirus.booster.cleaner.model.event.JunkSizeHolder;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;

import de.greenrobot.event.EventBus;

public class ActiveNotificationScheduler implements ApplicationEx.AppCloseListener {
    private static ActiveNotificationScheduler instance = null;
    private static Context appContext = ApplicationEx.getInstance();

    /**
     * Double-checked lazy creation. The first call runs the constructor, which subscribes to
     * events and arms both daily alarms.
     */
    public static ActiveNotificationScheduler getInstance() {
        if (instance == null) {
            synchronized (ActiveNotificationScheduler.class) {
                if (instance == null) {
                    instance = new ActiveNotificationScheduler();
                }
            }
        }
        return instance;
    }

    private ActiveNotificationScheduler() {
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        setUp();
    }

    private void setUp() {
        // Besides the passive alarms: 128 starts a second round of notices each afternoon, 256
        // uploads the pending scan results each night. Setting them again replaces the pending ones.
        scheduleDailyAlarm(128, 16);
        scheduleDailyAlarm(256, 3);
    }

    /**
     * The first trigger is today at hourOfDay, or tomorrow if that time has passed. With 16 at
     * 17:30 it fires tomorrow at 16:00, then every 24 hours. Using alarmType as the request code
     * keeps each daily PendingIntent apart.
     */
    private void scheduleDailyAlarm(int alarmType, int hourOfDay) {
        long firstTime = DateUtil.getTodayZeroTime() + hourOfDay * 3600 * 1000L;
        if (firstTime <= System.currentTimeMillis()) {
            firstTime += AlarmManager.INTERVAL_DAY;
        }
        AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.norroto.antivirus.booster.cleaner.action.alarm");
        i.putExtra("alarm_type", alarmType);
        PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(), alarmType, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pi);
        Logger.d("active_notification", "daily alarm " + alarmType + ": " + DateUtil.getTimeString(firstTime));
    }

    /**
     * True when more than 30 minutes have passed since last_battery_save, and also when no value
     * is stored (0).
     */
    public boolean canBatterySave() {
        return System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) > AlarmManager.INTERVAL_HALF_HOUR;
    }

    /**
     * EventBus calls onEventAsync methods on a background thread. The retention report and the
     * base-time scheduling each act at most once per day. The boost list result is ignored here.
     */
    public void onEventAsync(RoutineCheckEvent event) {
        RetentionReporter.reportRetention();
        JunkPreScanManager.getInstance().tryPreScanJunk();
        schedulePassiveBase();
        updateHotDot();
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        BoostAppListManager.getInstance().getShouldBoostAppList(false, new BoostAppListManager
                .ResultListener() {
            @Override
            public void onResult(Object result) {

            }
        });
    }

    /**
     * Skips this app's own package and system apps, so only other user-installed packages get the
     * security check notice.
     */
    public void onEventAsync(PackageAddedEvent holder) {
        if (!holder.packageName.equals(ApplicationEx.getInstance().getPackageName())
                && !PackageUtils.isSystemApp(holder.packageName)) {
            NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(holder
                    .packageName);
        }
    }

    /**
     * Sends at most one junk notice per day, and none while MainActivity is active. The notify
     * time is saved before last_junk_clean is checked, so a day on which junk was already cleaned
     * still uses up that day's chance.
     */
    public void onEventAsync(JunkSizeHolder holder) {
        if (!MainActivity.isActive && !DateUtil.isToday(Prefs.getLong(
                "last_pre_scan_junk_notify_time", 0))) {
            Prefs.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());
            if (!DateUtil.isToday(Prefs.getLong("last_junk_clean", 0))) {
                NotificationHelper.getInstance().sendJunkCleanNotification(holder.junkSize);
            }
        }
    }

    /**
     * Three gates: the battery is at 30 percent or lower, more than 2 hours (7200000 ms) have
     * passed since the last low-power notice, and no battery save happened in the last 30 minutes.
     */
    public void onEventAsync(BatteryState batteryState) {
        if (batteryState.batteryPercent() <= 30 && System.currentTimeMillis() - Prefs.getLong(
                        "notification_time_low_power", 0) > 7200000L
                && canBatterySave()) {
            Prefs.setLong("notification_time_low_power", System.currentTimeMillis());
            NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        }
    }

    public void onEventAsync(HeavyNetworkUseEvent holder) {
        NotificationHelper.getInstance().sendNetWorkOccupantNotification(holder.item.name);
    }

    /**
     * Runs once per day, because the stored base time marks the day as handled. After 21:00 the
     * base is set to now and no alarms are scheduled here.
     */
    private void schedulePassiveBase() {
        if (!DateUtil.isToday(Prefs.getLong("passive_base_time", 0))) {
            // Active notifications are anchored between 9:00 and 21:00 today.
            long start = DateUtil.getTodayZeroTime() + 9 * 3600 * 1000;
            long end = DateUtil.getTodayZeroTime() + 21 * 3600 * 1000;
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis > end) {
                Prefs.setLong("passive_base_time", currentTimeMillis);
            } else {
                long passiveBaseTime;
                // Before 9:00 the base falls at a random time between 9:00 and 12:00; within the
                // window it is now plus up to an hour. Example: at 7:00 a random 0.5 gives 10:30,
                // so the boost alarm lands between 11:30 and 12:30.
                if (currentTimeMillis < start) {
                    passiveBaseTime = start + (long) (Math.random() * 3 * 3600 * 1000);
                } else {
                    passiveBaseTime = currentTimeMillis + (long) (Math.random() * 3600 * 1000);
                }
                Prefs.setLong("passive_base_time", passiveBaseTime);
                Logger.d("active_notification", "passive active base time: " + DateUtil
                        .getTimeString(passiveBaseTime));
                scheduleBoostAlarm();
                scheduleBatterySaveAlarm();
                scheduleCpuAlarm();
            }
        }
    }

    /**
     * Acts only while MainActivity is inactive. A feature value of 0 is not recorded.
     */
    private void updateHotDot() {
        if (!MainActivity.isActive && HotDotHelper.shouldShowHotDot()) {
            int featureType = HotDotHelper.getHotDotFeature();
            if (featureType != 0) {
                HotDotHelper.setLastHotDotInfo(featureType);
            }
        }
    }

    /**
     * Unlike schedulePassiveBase, this ignores both the 9:00 to 21:00 window and the once-per-day
     * check. The base is simply now, and all three alarms are rescheduled from it.
     */
    public void doSecondPassiveActiveJob() {
        long currentTimeMillis = System.currentTimeMillis();
        Prefs.setLong("passive_base_time", currentTimeMillis);
        Logger.d("active_notification", "second passive active base time: " + DateUtil
                .getTimeString(currentTimeMillis));
        scheduleBoostAlarm();
        scheduleBatterySaveAlarm();
        scheduleCpuAlarm();
    }

    /**
     * Fires once, at the base plus 1 to 2 hours. Request code 16 with FLAG_UPDATE_CURRENT means a
     * new call replaces the pending boost alarm.
     */
    private void scheduleBoostAlarm() {
        long passiveTime = (long) (Prefs.getLong("passive_base_time", 0) + (1 +
                Math.random()) * 3600 * 1000);
        String alarmTime = DateUtil.getTimeString(passiveTime);
        AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.norroto.antivirus.booster.cleaner.action.alarm");
        i.putExtra("alarm_type", 16);
        PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 16, i,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, passiveTime, pi);
        Prefs.setLong("notification_time_boost", passiveTime);
        Logger.d("active_notification", "send boost alarm: " + alarmTime);
    }


    /**
     * Skipped if a battery save happened today. Otherwise it fires at the base plus 2 to 3 hours
     * under request code 32.
     */
    private void scheduleBatterySaveAlarm() {
        if (!DateUtil.isToday(Prefs.getLong("last_battery_save", 0))) {
            long passiveTime = (long) (Prefs.getLong("passive_base_time", 0) + (2 +
                    Math.random()) * 3600 * 1000);
            String alarmTime = DateUtil.getTimeString(passiveTime);
            AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
                    .getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent("com.norroto.antivirus.booster.cleaner.action.alarm");
            i.putExtra("alarm_type", 32);
            PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(),
                    32, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, passiveTime, pi);
            Prefs.setLong("one_tap_save_battery_time", passiveTime);
            Logger.d("active_notification", "send OneTapSaveBattery: " + alarmTime);
        }
    }

    /**
     * Skipped if last_cpu_much_usage_time is today. Otherwise it fires at the base plus 4 to 5
     * hours under request code 64.
     */
    private void scheduleCpuAlarm() {
        if (!DateUtil.isToday(Prefs.getLong("last_cpu_much_usage_time", 0))) {
            long passiveTime = (long) (Prefs.getLong("passive_base_time", 0) + (4 +
                    Math.random()) * 3600 * 1000);
            String alarmTime = DateUtil.getTimeString(passiveTime);
            AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
                    .getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent("com.norroto.antivirus.booster.cleaner.action.alarm");
            i.putExtra("alarm_type", 64);
            PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 64, i,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, passiveTime, pi);
            Prefs.setLong("notification_time_cpu_busy", passiveTime);
            Logger.d("active_notification", "send high cpu alarm: " + alarmTime);
        }
    }

    /**
     * Stops event delivery to this instance. Alarms already set with AlarmManager stay pending.
     */
    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }
}
